/*
 * Draws two arcs over the whole canvas as a decorative ring.
 */
package com.aldefen.app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * Angles are in degrees, clockwise from the right edge: a solid arc runs from 0° to 100° and a
 * faint one from 120° to 320°, leaving gaps of 20° and 40°.
 */
internal val BigButtonCanvas: DrawScope.() -> Unit = {
                drawArc(color = Primary, startAngle = 0f, sweepAngle = 100f, useCenter = false,
                    topLeft = Offset.Zero, size = size,
                    style = Stroke(3f, cap = StrokeCap.Round))
                drawArc(color = Primary.copy(alpha = 0.3f), startAngle = 120f, sweepAngle = 200f, useCenter = false,
                    topLeft = Offset.Zero, size = size,
                    style = Stroke(2f, cap = StrokeCap.Round))
            }
