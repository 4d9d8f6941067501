/*
 * Unregisters a LauncherApps callback when its Compose effect is disposed, so app-change events
 * stop reaching it.
 */
package com.jalrano.launcher

import android.content.pm.LauncherApps
import androidx.compose.runtime.DisposableEffectResult

class AppsChangeDisposable(
    private val apps: LauncherApps,
    private val callback: LauncherApps.Callback,
) : DisposableEffectResult {
    override fun dispose() {
        apps.unregisterCallback(callback)
    }
}
