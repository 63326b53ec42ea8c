package com.aldefen.app.ui

import kotlin.jvm.internal.Lambda

/**
 * Fixed negative offset of 18 pixels. The size argument is unused.
 */
internal object VpnScreenOffsetMinus18 : Lambda<Int>(1), Function1<Int, Int> {
  override fun invoke(p1: Int): Int = -18
}
