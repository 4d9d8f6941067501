package com.jalrano.launcher

import android.content.Context

class UsageStore(ctx: Context) {
    private val p = ctx.getSharedPreferences("jalrano_usage", Context.MODE_PRIVATE)
    fun counts(): Map<String, Int> =
        p.all.mapNotNull { (k, v) -> (v as? Int)?.let { k to it } }.toMap()
    fun increment(pkg: String) = p.edit().putInt(pkg, p.getInt(pkg, 0) + 1).apply()
}
