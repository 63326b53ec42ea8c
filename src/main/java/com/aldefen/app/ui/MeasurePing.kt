package com.aldefen.app.ui

import com.aldefen.app.core.VpnServer
import com.aldefen.app.core.ServerConfig
import kotlinx.coroutines.CoroutineScope

/**
 * Pairs the server id with its ping so that parallel results can be gathered into a map.
 */
internal class MeasurePing(private val server: VpnServer, private val model: MainViewModel) : suspend (CoroutineScope) -> Pair<String, Long?> {
    override suspend fun invoke(scope: CoroutineScope): Pair<String, Long?> {
        // Falls back to the configured address when the server carries no IP.
        val ip = server.ip.ifEmpty { ServerConfig.SERVER_IPS[server.id] ?: ServerConfig.host("203.0.113.64") }
        // Probes TCP port 443 on the chosen address.
        val result = model.measureTcpPing(ip, 443, 3)
        return Pair(server.id, result)
    }
}
