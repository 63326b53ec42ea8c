package com.aldefen.app.core

/**
 * Full account status.
 */
data class AccountStatus(
    val active: Boolean,
    val enabled: Boolean,
    val expiresAt: String,
    val planId: String,
    val usedBytes: Long,
    val maxBytes: Long,
    val remainingBytes: Long,
    val limitReached: Boolean,
    val trafficUpdatedAt: String,
    val balanceRub: Double,
    val monthlyChargeRub: Int,
    val deviceName: String
)
