/*
 * Unregisters a SharedPreferences change listener when its Compose effect is disposed, so later
 * preference edits no longer reach that listener.
 */
package com.jalrano.launcher

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

class PreferenceListenerDisposable(
    private val preferences: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        preferences.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
