/*
 * Callback with an empty body, so calling it has no effect.
 */
package com.aldefen.app.ui

internal object BindLoadingNoDismiss : Function0<Unit> {

    override fun invoke() {
    }
}
