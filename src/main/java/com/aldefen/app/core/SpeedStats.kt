/*
 * Current rates in bytes per second and session byte totals, all defaulting to zero.
 */
package com.aldefen.app.core

data class SpeedStats(
    val downSpeed: Long = 0,
    val upSpeed: Long = 0,
    val downTotal: Long = 0,
    val upTotal: Long = 0
)
