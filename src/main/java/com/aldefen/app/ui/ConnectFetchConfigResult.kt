/*
 * Performs the config manager's server fetch and returns its Result, so the caller checks success
 * or failure itself.
 */
package com.aldefen.app.ui

import kotlinx.coroutines.CoroutineScope

internal class ConnectFetchConfigResult(private val model: MainViewModel) : suspend (CoroutineScope) -> Result<Unit> {
    override suspend fun invoke(scope: CoroutineScope): Result<Unit> = model.configManager.fetchConfigFromServer()
}
