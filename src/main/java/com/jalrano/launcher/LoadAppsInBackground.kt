/*
 * Suspending app-list loader that passes this app's own package name to loadApps.
 */
package com.jalrano.launcher

import android.content.Context

internal suspend fun loadAppsInBackground(context: Context): List<AppInfo> =
    loadApps(context, context.packageName)
