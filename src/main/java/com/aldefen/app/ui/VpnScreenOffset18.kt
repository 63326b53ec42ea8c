package com.aldefen.app.ui

import kotlin.jvm.internal.Lambda

/**
 * Ignores the size argument and always returns a fixed offset of 18 pixels.
 */
internal object VpnScreenOffset18 : Lambda<Int>(1), Function1<Int, Int> {
  override fun invoke(p1: Int): Int = 18
}
