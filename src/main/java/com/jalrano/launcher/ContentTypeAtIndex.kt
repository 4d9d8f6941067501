/*
 * Turns a per-app content-type function into a function of list index by looking the app up in
 * items first.
 */
package com.jalrano.launcher

class ContentTypeAtIndex(
    private val contentType: (AppInfo) -> Any?,
    private val items: List<AppInfo>,
) : (Int) -> Any? {
    /**
     * The index must be within items; otherwise the list lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(
        index: Int,
    ): Any? = contentType(items[index])
}
