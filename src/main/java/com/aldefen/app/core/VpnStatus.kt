/*
 * Lists the four states in which a VPN session can be reported.
 */
package com.aldefen.app.core

/**
 * Состояние VPN-сессии.
 */
enum class VpnStatus {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    ERROR,
}
