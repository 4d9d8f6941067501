/*
 * Persists the enabled shortcut ids as a string set under KEY, the same key ControlProvider uses
 * as the name of its reply field.
 */
package com.jalrano.launcher

import android.content.Context

class ShortcutStore(ctx: Context) {
    private val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Returns a copy, because the set from getStringSet must not be modified in place.
     */
    fun enabled(): Set<String> = (prefs.getStringSet(KEY, emptySet()) ?: emptySet()).toSet()
    fun toggle(id: String) {
        val s = enabled().toMutableSet()
        if (!s.add(id)) s.remove(id)
        prefs.edit().putStringSet(KEY, s).apply()
    }
    /**
     * Replaces the whole set; passing an empty set disables every shortcut.
     */
    fun set(ids: Set<String>) { prefs.edit().putStringSet(KEY, ids).apply() }
    companion object { const val PREFS = "jalrano_shortcuts"; const val KEY = "enabled" }
}
