/*
 * Graphics layer block that sets Z rotation to the State's value while testing, else 0.
 */
package com.aldefen.app.ui

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class RefreshRotationLayer(
  private val isTesting: Boolean,
  private val rot: State<Float>,
) : (GraphicsLayerScope) -> Unit {
  override fun invoke(p1: GraphicsLayerScope) {
    p1.rotationZ = if (isTesting) rot.value else 0.0f
  }
}
