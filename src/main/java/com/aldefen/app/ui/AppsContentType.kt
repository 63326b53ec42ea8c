/*
 * Turns an item-based content-type function into an index-based one over items.
 */
package com.aldefen.app.ui

internal class AppsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
