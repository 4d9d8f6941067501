/*
 * Wraps one app's launch as a no-argument callback that passes the captured context, store, usage
 * state and app to onLaunch.
 */
package com.jalrano.launcher

import android.content.Context
import androidx.compose.runtime.MutableState

internal class LaunchAppAction(
    private val app: AppInfo,
    private val ctx: Context,
    private val store: UsageStore,
    private val usage: MutableState<Map<String, Int>>,
) : () -> Unit {
    override fun invoke() {
        onLaunch(ctx, store, usage, app)
    }
}
