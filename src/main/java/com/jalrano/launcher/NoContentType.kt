/*
 * Singleton function that returns null for any item, so no content type is given.
 */
package com.jalrano.launcher

object NoContentType : (Any) -> Nothing? {
    override fun invoke(
        item: Any,
    ): Nothing? = null
}
