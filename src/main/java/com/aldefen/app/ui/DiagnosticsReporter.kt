/*
 * Callback that writes each diagnostics progress message to the model's _diagProgress value.
 */
package com.aldefen.app.ui

internal class DiagnosticsReporter(private val model: MainViewModel) : (String) -> Unit {
    override fun invoke(progress: String) {
        model._diagProgress.value = progress
    }
}
