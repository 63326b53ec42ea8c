/*
 * Pairs rx and tx counter values with the TrafficCounterSource that produced them.
 */
package com.aldefen.app.core

internal data class TrafficSnapshot(
    val rx: Long,
    val tx: Long,
    val source: TrafficCounterSource,
)
