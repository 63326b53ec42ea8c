/*
 * Function object formatting a Long by delegating to fmtSpeedShort.
 */
package com.aldefen.app.ui


internal object StatColFmtSpeedShort : Function1<Long, String> {
  override fun invoke(p1: Long): String = fmtSpeedShort(p1)
}
