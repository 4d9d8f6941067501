/*
 * Names a shortcut by id, label and icon; the intents are factories that build a fresh Intent on
 * each call.
 */
package com.jalrano.launcher

import android.content.Intent
import androidx.compose.ui.graphics.vector.ImageVector

data class Shortcut(
    val id: String,
    val label: String,
    val icon: ImageVector,
    val intents: List<() -> Intent>
)
