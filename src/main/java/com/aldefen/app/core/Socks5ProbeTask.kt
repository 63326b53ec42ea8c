/*
 * Wraps one DiagnosticManager.probe call as a Callable for executor submission, passing the
 * connections array by reference so the submitter shares it.
 */
package com.aldefen.app.core

import java.net.HttpURLConnection
import java.net.Proxy
import java.util.concurrent.Callable

internal class Socks5ProbeTask(
    private val url: String,
    private val manager: DiagnosticManager,
    private val proxy: Proxy?,
    private val connections: Array<HttpURLConnection?>,
    private val connectTimeoutMs: Long,
    private val readTimeoutMs: Long,
    private val label: String
) : Callable<Int> {
    /**
     * Arguments pass in constructor order; the Int comes straight from probe.
     */
    override fun call() = DiagnosticManager.probe(
        url,
        manager,
        proxy,
        connections,
        connectTimeoutMs,
        readTimeoutMs,
        label
    )
}
