/*
 * One diagnostic check's outcome; latency defaults to -1 and speed to 0.0 if omitted.
 */
package com.aldefen.app.core

data class DiagResult(
    val category: String,
    val name: String,
    val success: Boolean,
    val detail: String,
    val latencyMs: Long = -1,
    val speedMbps: Double = 0.0
)
