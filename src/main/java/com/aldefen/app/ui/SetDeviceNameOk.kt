/*
 * Sends the captured name to the config manager's setDeviceName and returns the Boolean it
 * reports.
 */
package com.aldefen.app.ui

import kotlinx.coroutines.CoroutineScope

internal class SetDeviceNameOk(private val model: MainViewModel, private val name: String) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean = model.configManager.setDeviceName(name)
}
