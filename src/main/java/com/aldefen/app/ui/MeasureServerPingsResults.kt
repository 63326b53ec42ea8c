/*
 * Pings every server concurrently in the given scope and gathers the results into a map keyed by
 * server id.
 */
package com.aldefen.app.ui

import com.aldefen.app.core.VpnServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class MeasureServerPingsResults(private val servers: List<VpnServer>, private val model: MainViewModel) : suspend (CoroutineScope) -> Map<String, Long?> {
    override suspend fun invoke(scope: CoroutineScope): Map<String, Long?> {
        // Starting every async child before any await lets the measurements overlap instead of
        // running one after another.
        val deferreds = servers.map { server ->
            scope.async(block = MeasurePing(server, model))
        }
        // awaitAll fails if any child fails; when server ids repeat, toMap keeps the later pair.
        return deferreds.awaitAll().toMap()
    }
}
