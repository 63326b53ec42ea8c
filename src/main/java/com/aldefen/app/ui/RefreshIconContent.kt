/*
 * Draws an 18 dp refresh icon that spins only while the testing flag is set. The angle is read
 * from the caller's State inside the graphics layer block, not during composition. The tint
 * switches between Primary and TxtDim.
 */
package com.aldefen.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

/**
 * invoke must run inside composition because it calls remember.
 */
internal class RefreshIconContent(private val isTesting: Boolean, private val rot: State<Float>) {
  @Composable
  operator fun invoke() {
      Icon(
        imageVector = Icons.Rounded.Refresh,
        contentDescription = null,
        // Layer block is rebuilt only when the testing flag or the rotation state changes
        modifier = Modifier.size(18.dp).graphicsLayer(remember(isTesting, rot) { RefreshRotationLayer(isTesting, rot) }),
        tint = if (isTesting) Primary else TxtDim,
      )
  }
}
