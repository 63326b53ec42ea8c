/*
 * Stop step that passes t2sPid to NativeHelper.killPid when invoked on a CoroutineScope receiver.
 */
package com.aldefen.app.vpn

import com.aldefen.app.core.NativeHelper
import kotlinx.coroutines.CoroutineScope

internal class StopVpnKillT2sPid(
    private val t2sPid: Int,
) {

    suspend operator fun CoroutineScope.invoke() {
        NativeHelper.killPid(t2sPid)
    }
}
