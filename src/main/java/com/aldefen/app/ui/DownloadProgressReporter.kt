/*
 * Callback that stores each integer download progress report in the model's _updateProgress value.
 */
package com.aldefen.app.ui

internal class DownloadProgressReporter(private val model: MainViewModel) : (Int) -> Unit {
    override fun invoke(progress: Int) {
        model._updateProgress.value = progress
    }
}
