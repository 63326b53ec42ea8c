package com.aldefen.app.ui

import kotlin.jvm.internal.Lambda

/**
 * Incoming welcome text starts 26 pixels down, whatever the content height.
 */
internal object VpnScreenOffset26 : Lambda<Int>(1), Function1<Int, Int> {
  override fun invoke(p1: Int): Int = 26
}
