/*
 * Stop step that removes the service's foreground notification and then calls stopSelf on the
 * given TunnelVpnService.
 */
package com.aldefen.app.vpn

import android.app.Service
import kotlinx.coroutines.CoroutineScope

internal class StopVpnStopService(
    private val service: TunnelVpnService,
) {

    suspend operator fun CoroutineScope.invoke() {
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        service.stopSelf()
    }
}
