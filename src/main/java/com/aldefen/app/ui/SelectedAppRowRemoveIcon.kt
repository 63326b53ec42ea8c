package com.aldefen.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

/**
 * Icon content for removing a selected app row. The tint alpha is 0.7 when the row is enabled and
 * 0.3 when it is not.
 */
internal class SelectedAppRowRemoveIcon(private val enabled: Boolean) : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
  override fun invoke(p1: Composer, p2: Int) {
    // When the masked flags equal 2 and the composer is skipping, skipToGroupEnd reuses the
    // previous output instead of rebuilding the icon.
    if (p2 and 11 != 2 || !p1.skipping) {
      if (isTraceInProgress()) traceEventStart(-239018470, p2, -1,
          "com.aldefen.app.ui.SelectedAppRow.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:2336)")
      Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Remove",
        modifier = Modifier.size(18.dp),
        tint = Danger.copy(alpha = if (enabled) 0.7f else 0.3f),
      )
      if (isTraceInProgress()) traceEventEnd()
    }
    else p1.skipToGroupEnd()
  }
}
