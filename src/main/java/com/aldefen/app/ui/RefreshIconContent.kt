package com.aldefen.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

/**
 * Refresh icon that spins and takes the Primary tint while testing, and stays still with the
 * TxtDim tint otherwise.
 */
internal class RefreshIconContent(private val isTesting: Boolean, private val rot: State<Float>) : Lambda<Unit>(2),
    Function2<Composer, Int, Unit> {
  override fun invoke(p1: Composer, p2: Int) {
    // Same skip rule as the other icon content: with unchanged flags on a skipping composer, the
    // group end is jumped to.
    if (p2 and 11 != 2 || !p1.skipping) {
      // Every traceEventStart is matched by traceEventEnd below. Both check isTraceInProgress, so
      // they stay paired.
      if (isTraceInProgress()) traceEventStart(-1529912286, p2, -1,
          "com.aldefen.app.ui.ServerPickerDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:1454)")
      Icon(
        imageVector = Icons.Rounded.Refresh,
        contentDescription = null,
        // Layer block is rebuilt only when the testing flag or the rotation state changes
        modifier = Modifier.size(18.dp).graphicsLayer(remember(isTesting, rot) { RefreshRotationLayer(isTesting, rot) }),
        tint = if (isTesting) Primary else TxtDim,
      )
      if (isTraceInProgress()) traceEventEnd()
    }
    else p1.skipToGroupEnd()
  }
}
