/*
 * Content-type function that maps any exclusion list item to null.
 */
package com.aldefen.app.ui

internal object ExclusionsItemsNullType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
