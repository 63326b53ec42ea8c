/*
 * Waits on Dispatchers.IO for the tun2socks process to exit, sets tun2socksPid to -1, logs the
 * exit code, and stops the VPN if the service is still running.
 */
package com.aldefen.app.vpn

import com.aldefen.app.core.LogsRepository
import com.aldefen.app.core.NativeHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Ждёт завершения tun2socks и останавливает VPN, если сервис ещё работает.
 */
internal suspend fun TunnelVpnService.watchTun2socksExit(t2sPid: Int) {
    val exitCode = withContext(Dispatchers.IO) {
        NativeHelper.waitForPid(t2sPid)
    }
    tun2socksPid = -1
    LogsRepository.addLine("tun2socks завершился с кодом $exitCode")

    if (TunnelVpnService.isRunning) {
        scope.launch { stopVpn() }
    }
}
