/*
 * Draws a web of lines onto a DrawScope, fading each line by its own phase multiplied by the
 * shared warp value, which is read on every draw.
 */
package com.aldefen.app.ui

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope

internal class AmbientOrbsWebDraw(
    private val webPhases: List<Float>,
    private val warp: State<Float>,
) : Function1<DrawScope, Unit> {
    override fun invoke(canvas: DrawScope) {
        // webPhases is indexed by the line's position in webLines, so it needs at least as many
        // entries as there are lines.
        webLines.forEachIndexed { i, line ->
            val intensity = webPhases[i] * warp.value
            // Near-invisible lines are skipped; for example, phase 0.5 with warp 0.01 gives 0.005
            // and draws nothing.
            if (intensity < 0.01f) return@forEachIndexed
            // Endpoints are stored as fractions of the canvas, so x1 0.5 on a 400-wide canvas
            // lands at 200.
            val ax = line.x1 * canvas.size.width
            val ay = line.y1 * canvas.size.height
            val bx = line.x2 * canvas.size.width
            val by = line.y2 * canvas.size.height
            val c = line.color
            // Wide faint stroke as glow, thin bright stroke as the core line
            canvas.drawLine(
                color = c.copy(alpha = intensity * 0.12f),
                start = Offset(ax, ay),
                end = Offset(bx, by),
                strokeWidth = 10f,
            )
            canvas.drawLine(
                color = c.copy(alpha = intensity * 0.85f),
                start = Offset(ax, ay),
                end = Offset(bx, by),
                strokeWidth = 1f,
            )
            // Layered circles (radius to alpha) form a glowing node at each end
            listOf(24f to 0.08f, 14f to 0.18f, 7f to 0.4f, 2.8f to 1f).forEach { (r, a) ->
                canvas.drawCircle(color = c.copy(alpha = intensity * a), radius = r, center = Offset(ax, ay))
                canvas.drawCircle(color = c.copy(alpha = intensity * a), radius = r, center = Offset(bx, by))
            }
        }
    }
}
