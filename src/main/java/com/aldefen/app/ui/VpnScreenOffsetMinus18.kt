/*
 * Offset lambda that ignores its height argument and returns -18.
 */
package com.aldefen.app.ui

internal object VpnScreenOffsetMinus18 : (Int) -> Int {
  override fun invoke(p1: Int): Int = -18
}
