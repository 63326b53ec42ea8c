/*
 * Immutable value holding a line segment's endpoint coordinates, color and phase offset.
 */
package com.aldefen.app.ui

import androidx.compose.ui.graphics.Color

internal data class WebLine(
    val x1: Float, val y1: Float, val x2: Float, val y2: Float,
    val color: Color, val phaseOff: Float
)
