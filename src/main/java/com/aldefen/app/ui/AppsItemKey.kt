/*
 * Turns an item-based key function into an index-based one for lazy-list keys.
 */
package com.aldefen.app.ui

internal class AppsItemKey(
    private val key: (AppItem) -> Any,
    private val items: List<AppItem>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
