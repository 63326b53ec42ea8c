/*
 * Draws an 18 dp close icon labelled Remove for screen readers.
 */
package com.aldefen.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SelectedAppRowRemoveIcon(private val enabled: Boolean) {
  @Composable
  operator fun invoke() {
      // The enabled flag only changes the Danger tint's alpha, 0.7 versus 0.3; it sets no click
      // behaviour here.
      Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Remove",
        modifier = Modifier.size(18.dp),
        tint = Danger.copy(alpha = if (enabled) 0.7f else 0.3f),
      )
  }
}
