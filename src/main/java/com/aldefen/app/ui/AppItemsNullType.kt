/*
 * Content-type function that maps any app list item to null.
 */
package com.aldefen.app.ui

internal object AppItemsNullType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
