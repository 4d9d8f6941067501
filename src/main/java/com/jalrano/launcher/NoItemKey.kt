/*
 * Singleton function that returns null for any value, so no item key is given.
 */
package com.jalrano.launcher

object NoItemKey : (Any) -> Nothing? {
    override fun invoke(
        keyValue: Any,
    ): Nothing? = null
}
