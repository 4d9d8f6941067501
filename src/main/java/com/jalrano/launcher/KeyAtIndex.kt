/*
 * Turns a per-app key function into a function of list index by looking the app up in items first.
 */
package com.jalrano.launcher

class KeyAtIndex(
    private val key: (AppInfo) -> Any,
    private val items: List<AppInfo>,
) : (Int) -> Any {
    /**
     * The index must be within items; otherwise the list lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(
        index: Int,
    ): Any = key(items[index])
}
