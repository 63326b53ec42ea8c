package com.aldefen.app.ui

import androidx.compose.ui.graphics.Color

// ─── STAR ─────────────────────────────────────────────────────────────────────

internal data class Star(
    val dirX: Float, val dirY: Float,
    val glyph: String?, val orbSize: Int, val sp: Int,
    val color: Color, val idlePeriod: Int, val phaseOffset: Float
)
