/*
 * String callback that discards its argument and does nothing.
 */
package com.aldefen.app.core

internal object NoOpStringHandler : (String) -> Unit {
    override fun invoke(ignored: String) {}
}
