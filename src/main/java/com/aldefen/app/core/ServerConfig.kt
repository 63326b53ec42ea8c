package com.aldefen.app.core

/**
 * Fixed addresses of the provider's API and VPN servers.
 *
 * The JVM system property `aldefen.local` (`host:port`) points every fixed address the code
 * names at this machine: API and miniapp endpoints go to `http://host:port`, every fixed server
 * or probe IP goes to `host`. Unset, the code's own addresses stay.
 */
object ServerConfig {

    private const val LOCAL_PROPERTY = "aldefen.local"

    private const val API_HOST = "https://api.aldefen.example"
    private const val API_FALLBACK_HOST = "https://api2.aldefen.example"
    private const val MINIAPP_HOST = "https://dev.vpn-provider.example"

    /** Protocols the app can run; the first is the one sing-box configs use. */
    val PROTOCOL_NAMES = listOf("VLESS Reality")

    /** Server id → address, for servers whose list entry carries no IP. */
    val SERVER_IPS: Map<String, String>
        get() = mapOf(
            "fi-1" to host("203.0.113.11"),
            "nl-1" to host("203.0.113.12"),
            "de-1" to host("203.0.113.13"),
        )

    private val local: String?
        get() = System.getProperty(LOCAL_PROPERTY)?.takeIf { it.isNotBlank() }

    /** [address], or this machine's host while the setting is on. */
    fun host(address: String): String = local?.substringBeforeLast(':') ?: address

    /** Every API endpoint for [path] (the query string included), raced by the callers. */
    fun apiEndpoints(path: String): List<String> =
        local?.let { listOf("http://$it$path") } ?: listOf("$API_HOST$path", "$API_FALLBACK_HOST$path")

    /** Endpoints of the miniapp API (account binding, Telegram status, app updates). */
    fun miniappEndpoints(path: String): List<String> =
        local?.let { listOf("http://$it$path") } ?: listOf("$MINIAPP_HOST$path")
}
