/*
 * Requests the server list from the server repository and returns it wrapped in a Result for the
 * caller to unpack.
 */
package com.aldefen.app.ui

import com.aldefen.app.core.VpnServer
import kotlinx.coroutines.CoroutineScope

internal class RefreshServerListResult(private val model: MainViewModel) : suspend (CoroutineScope) -> Result<List<VpnServer>> {
    override suspend fun invoke(scope: CoroutineScope): Result<List<VpnServer>> = model.serverRepo.fetchServers()
}
