/*
 * Holds one launchable app for a specific user, with its label, package, component and icon
 * bitmap.
 */
package com.jalrano.launcher

import android.content.ComponentName
import android.os.UserHandle
import androidx.compose.ui.graphics.ImageBitmap

data class AppInfo(
    val label: String,
    val pkg: String,
    val component: ComponentName,
    val user: UserHandle,
    val icon: ImageBitmap
){
    /**
     * The key joins the component's short form, "@", and the user handle's hash, so one app
     * installed in two profiles yields two distinct keys.
     */
    val key: String get() = "${component.flattenToShortString()}@${user.hashCode()}"
}
