/*
 * Function object formatting a Long by delegating to fmtBytes.
 */
package com.aldefen.app.ui


internal object StatColFmtBytes : Function1<Long, String> {
  override fun invoke(p1: Long): String = fmtBytes(p1)
}
