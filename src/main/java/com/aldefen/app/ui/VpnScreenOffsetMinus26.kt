package com.aldefen.app.ui

import kotlin.jvm.internal.Lambda

/**
 * Outgoing welcome text moves 26 pixels up. The height argument is ignored.
 */
internal object VpnScreenOffsetMinus26 : Lambda<Int>(1), Function1<Int, Int> {
  override fun invoke(p1: Int): Int = -26
}
