/*
 * Offset lambda that ignores its height argument and returns -26.
 */
package com.aldefen.app.ui

internal object VpnScreenOffsetMinus26 : (Int) -> Int {
  override fun invoke(p1: Int): Int = -26
}
