/*
 * Lazy list item that draws a heading chosen from the current query text.
 */
package com.jalrano.launcher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SectionLabelItem(
    private val query: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // An empty or whitespace-only query such as "  " shows "All apps", and any other text
        // shows "Results".
        SectionLabel(if (query.value.isBlank()) "All apps" else "Results")
    }
}
