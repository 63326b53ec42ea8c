/*
 * Exception carrying an error code and message, plus optional plan and server identifiers.
 */
package com.aldefen.app.core

class ConnectApiException(
    val code: String,
    override val message: String,
    val requiredPlanId: String = "",
    val currentPlanId: String = "",
    val serverId: String = ""
) : Exception(message)
