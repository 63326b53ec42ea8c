/*
 * One history sample: download and upload rates in bytes per second.
 */
package com.aldefen.app.core

data class SpeedPoint(
    val down: Long,
    val up: Long
)
