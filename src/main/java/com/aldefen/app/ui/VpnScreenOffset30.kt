/*
 * Offset lambda that ignores its height argument and returns 30.
 */
package com.aldefen.app.ui

internal object VpnScreenOffset30 : (Int) -> Int {
  override fun invoke(p1: Int): Int = 30
}
