/*
 * Builds a 24 dp bar-chart icon as one filled vector path made of three rectangles.
 */
package com.aldefen.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

internal object IcChartBuilder : () -> ImageVector {
    override fun invoke(): ImageVector {
        // The viewport is the same size as the 24 dp icon, so one path unit is one dp.
        return ImageVector.Builder(
            name = "Chart",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            path(
                fill = SolidColor(Color.Black),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4f,
                pathFillType = DefaultFillType,
            ) {
                // Left bar runs from x 4 to 7 and from y 9 to the shared baseline at y 18, so it
                // is 9 units tall.
                moveTo(4f, 18f)
                lineTo(7f, 18f)
                lineTo(7f, 9f)
                lineTo(4f, 9f)
                close()
                // Middle bar is 3 wide like the others and starts 3.5 after the first bar. It
                // spans y 5 to 18, the tallest at 13 units.
                moveTo(10.5f, 18f)
                lineTo(13.5f, 18f)
                lineTo(13.5f, 5f)
                lineTo(10.5f, 5f)
                close()
                // Right bar spans x 17 to 20 and y 12 to 18, so it is 6 units tall.
                moveTo(17f, 18f)
                lineTo(20f, 18f)
                lineTo(20f, 12f)
                lineTo(17f, 12f)
                close()
            }
        }.build()
    }
}
