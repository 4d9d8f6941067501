/*
 * Keeps the set of pinned package names in private preferences, and toggle flips a single package
 * in or out.
 */
package com.jalrano.launcher

import android.content.Context

class PinStore(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("jalrano_pins", Context.MODE_PRIVATE)
    fun pins(): Set<String> = (prefs.getStringSet("pins", emptySet()) ?: emptySet()).toSet()
    fun toggle(pkg: String) {
        val s = pins().toMutableSet()
        // add returns false when the package is already present, so a second toggle removes it.
        if (!s.add(pkg)) s.remove(pkg)
        prefs.edit().putStringSet("pins", s).apply()
    }
}
