/*
 * Answers call() requests from other processes to open shortcuts and to read or change the enabled
 * shortcut ids kept in ShortcutStore. Each method name selects one branch, which fills a Bundle.
 * Every branch that changes the store replies with the resulting comma-joined id list, read back
 * straight after the write.
 */
package com.jalrano.launcher

import android.content.ContentProvider
import android.os.Bundle
import android.provider.Settings

class ControlProvider : ContentProvider() {
    override fun onCreate() = true
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Without a context there is nothing to act on, so the caller gets an empty Bundle.
        val ctx = context ?: return Bundle()
        val store = ShortcutStore(ctx)
        val out = Bundle()
        when (method) {
            "open" -> out.putBoolean("ok", arg != null && openShortcutById(ctx, arg))
            "list" -> {
                // Each catalog entry is sent as "first|second", with entries separated by commas.
                out.putString("catalog", shortcutCatalogIds().joinToString(",") { "${it.first}|${it.second}" })
                out.putString(ShortcutStore.KEY, store.enabled().joinToString(","))
            }
            "add" -> { arg?.trim()?.takeIf { it.isNotEmpty() }?.let { store.set(store.enabled() + it) }
                       out.putString(ShortcutStore.KEY, store.enabled().joinToString(",")) }
            "remove" -> { arg?.trim()?.takeIf { it.isNotEmpty() }?.let { store.set(store.enabled() - it) }
                          out.putString(ShortcutStore.KEY, store.enabled().joinToString(",")) }
            "set" -> {
                // A null or empty argument yields an empty set, so "set" with no ids disables
                // every shortcut.
                val ids = (arg ?: "").split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()
                store.set(ids); out.putString(ShortcutStore.KEY, store.enabled().joinToString(","))
            }
            "ping" -> { out.putBoolean("ok", true); out.putString("pkg", ctx.packageName) }
            "wd_status" -> {
                // Any failure while reading the setting is reported as "0", the same as its
                // default.
                out.putString("value", try { Settings.Global.getInt(ctx.contentResolver, "adb_wifi_enabled", 0) } catch (_: Exception) { 0 }.toString())
            }
            "preset" -> {
                val a = (arg ?: "").lowercase()
                val ids = when {
                    // "exit" is tested first, so an argument containing both "exit" and "worker"
                    // gets this six-id set.
                    a.contains("exit") -> setOf("airplane","wifi","developer","data","install_unknown","battery_opt")
                    a.contains("worker") || a == "custom" -> setOf("wifi","developer","install_unknown","battery_opt")
                    else -> emptySet()
                }
                // An argument that matches neither case stores an empty set and clears all enabled
                // ids.
                store.set(ids)
                out.putString("preset", arg ?: ""); out.putString(ShortcutStore.KEY, store.enabled().joinToString(","))
            }
            else -> out.putBoolean("ok", false)
        }
        return out
    }
    /**
     * Only call() does any work; the URI operations return null or report zero affected rows.
     */
    override fun query(uri: android.net.Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) = null
    override fun getType(uri: android.net.Uri) = null
    override fun insert(uri: android.net.Uri, values: android.content.ContentValues?) = null
    override fun delete(uri: android.net.Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: android.net.Uri, values: android.content.ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
