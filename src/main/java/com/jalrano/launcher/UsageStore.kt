/*
 * Counts launches per package, keeping each count as an Int preference whose key is the package
 * name.
 */
package com.jalrano.launcher

import android.content.Context

class UsageStore(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("jalrano_usage", Context.MODE_PRIVATE)
    fun counts(): Map<String, Int> =
        prefs.all.mapNotNull { (k, v) -> (v as? Int)?.let { k to it } }.toMap()
    fun increment(pkg: String) = prefs.edit().putInt(pkg, prefs.getInt(pkg, 0) + 1).apply()
}
