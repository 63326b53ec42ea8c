/*
 * Downloads the given update through the update manager and returns the Boolean it reports.
 */
package com.aldefen.app.ui

import com.aldefen.app.core.UpdateInfo
import kotlinx.coroutines.CoroutineScope

internal class DownloadUpdateOk(private val model: MainViewModel, private val info: UpdateInfo) : suspend (CoroutineScope) -> Boolean {
    /**
     * Progress reaches the model through a new DownloadProgressReporter made on each call.
     */
    override suspend fun invoke(scope: CoroutineScope): Boolean = model.updateManager.downloadUpdate(info, DownloadProgressReporter(model))
}
