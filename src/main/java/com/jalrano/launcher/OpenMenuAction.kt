/*
 * No-argument callback that sets one app as the menu target by writing it into shared state.
 */
package com.jalrano.launcher

import androidx.compose.runtime.MutableState

internal class OpenMenuAction(
    private val app: AppInfo,
    private val menuApp: MutableState<AppInfo?>,
) : () -> Unit {
    override fun invoke() {
        menuApp.value = app
    }
}
