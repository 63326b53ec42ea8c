/*
 * Turns an item-based key function into an index-based one for lazy-list keys.
 */
package com.aldefen.app.ui

internal class ExclusionsItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
