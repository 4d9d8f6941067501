/*
 * Renders one row of a lazy app list: the composable operator takes the app at the row index from
 * items and hands AppRow the app, its pinned flag and two handlers. The pins, usage counts and
 * menu target are MutableState shared with the caller. A tap passes ctx, store and usage to
 * LaunchAppAction, and a long press passes menuApp to OpenMenuAction.
 */
package com.jalrano.launcher

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class AppItem(
    private val items: List<AppInfo>,
    private val ctx: Context,
    private val store: UsageStore,
    private val pins: MutableState<Set<String>>,
    private val usage: MutableState<Map<String, Int>>,
    private val menuApp: MutableState<AppInfo?>,
) {
    /**
     * Called once per row, with i as the row's position in items.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        // The index must be within items; otherwise the list lookup throws
        // IndexOutOfBoundsException.
        val info = items[i]
        // Handlers are remembered by app, with ctx and store also keyed for clicks, so recomposing
        // the same row reuses them. Reading pins.value recomposes the row when pins change.
        AppRow(
            app = info,
            pinned = info.pkg in pins.value,
            onClick = remember(ctx, store, info) { LaunchAppAction(info, ctx, store, usage) },
            onLongClick = remember(info) { OpenMenuAction(info, menuApp) },
        )
    }
}
