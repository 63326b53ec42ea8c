package com.aldefen.app.ui

import kotlin.jvm.internal.Lambda

/**
 * Constant offset of 30 pixels. The passed height never affects the result.
 */
internal object VpnScreenOffset30 : Lambda<Int>(1), Function1<Int, Int> {
  override fun invoke(p1: Int): Int = 30
}
