package com.aldefen.app.vpn

import com.aldefen.app.core.LogsRepository
import com.aldefen.app.core.NativeHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Ждёт завершения sing-box и останавливает VPN, если сервис ещё работает.
 * Ожидание процесса выполняется в Dispatchers.IO.
 */
internal suspend fun TunnelVpnService.watchSingBoxExit(sbPid: Int) {
    // The wait runs on Dispatchers.IO, so the caller's thread stays free until sing-box exits.
    val exitCode = withContext(Dispatchers.IO) {
        NativeHelper.waitForPid(sbPid)
    }
    singBoxPid = -1
    LogsRepository.addLine("sing-box завершился с кодом $exitCode")

    if (TunnelVpnService.isRunning) {
        // Launched on scope rather than awaited, so this watcher returns without waiting for the
        // stop to finish.
        scope.launch { stopVpn() }
    }
}
