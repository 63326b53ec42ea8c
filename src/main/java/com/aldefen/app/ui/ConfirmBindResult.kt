/*
 * Runs the model's bind call with the captured token and returns its nullable string; the scope
 * goes unused.
 */
package com.aldefen.app.ui

import kotlinx.coroutines.CoroutineScope

internal class ConfirmBindResult(private val model: MainViewModel, private val token: String) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? = model.performBind(token)
}
