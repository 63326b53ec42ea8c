/*
 * Suspend function object that ignores its scope and returns the update manager's check result,
 * possibly null.
 */
package com.aldefen.app.ui

import com.aldefen.app.core.UpdateInfo
import kotlinx.coroutines.CoroutineScope

internal class CheckForUpdateInfo(private val model: MainViewModel) : suspend (CoroutineScope) -> UpdateInfo? {
    override suspend fun invoke(scope: CoroutineScope): UpdateInfo? = model.updateManager.checkForUpdate()
}
