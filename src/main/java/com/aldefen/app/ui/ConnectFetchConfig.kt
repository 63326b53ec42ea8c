/*
 * Fetches server configuration through the config manager and passes its Result back as is; the
 * scope goes unused.
 */
package com.aldefen.app.ui

import kotlinx.coroutines.CoroutineScope

internal class ConnectFetchConfig(private val model: MainViewModel) : suspend (CoroutineScope) -> Result<Unit> {
    override suspend fun invoke(scope: CoroutineScope): Result<Unit> = model.configManager.fetchConfigFromServer()
}
