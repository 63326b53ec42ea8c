package com.aldefen.app.vpn

import android.app.NotificationManager
import android.net.VpnService
import com.aldefen.app.core.ConfigManager
import com.aldefen.app.core.LogsRepository
import com.aldefen.app.core.NativeHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TunnelVpnService : VpnService() {

    /**
     * Waits 2 s before the first update, then refreshes the account status and reposts the
     * notification every 2 s until the scope is cancelled or the tunnel stops.
     */
    private suspend fun notificationUpdater(scope: CoroutineScope) {
                delay(2000)
                val manager = getSystemService(NotificationManager::class.java)
                while (scope.isActive && isRunning()) {
                    refreshLatestAccountStatus()
                    // Reusing id 1 replaces the shown notification instead of adding a new one
                    // each cycle.
                    manager.notify(1, buildConnectedNotification())
                    delay(2000)
                }
            }

    private suspend fun accountGuard(scope: CoroutineScope) {
                // The first check runs at once; later checks run every 5 s.
                refreshLatestAccountStatus(true)
                delay(5000)
                while (scope.isActive && isRunning()) {
                    // A failed check is only logged, and the loop retries after the next delay.
                    try {
                        refreshLatestAccountStatus(true)
                        val status = lastAccountStatus
                        // A null status means no data yet, so the session keeps running.
                        if (status != null && (status.limitReached || !status.enabled)) {
                            val message = when {
                                status.limitReached -> "Лимит трафика исчерпан"
                                else -> "Аккаунт отключён"
                            }
                            LogsRepository.addLine(message)
                            LogsRepository.addLine("Локальный конфиг удалён, активная сессия принудительно остановлена")
                            configManager.clearCachedConfig()
                            // Stops the VPN on the service's own scope, and this loop returns
                            // without waiting for it.
                            this.scope.launch { stopVpn() }
                            // VPN останавливается, проверка завершается
                            return
                        }
                    } catch (e: Exception) {
                        LogsRepository.addDebug("accountGuard: ${e.javaClass.simpleName}: ${e.message}")
                    }
                    delay(5000)
                }
            }

    private suspend fun onStartCommandStop() {
                stopVpn()
            }

    private suspend fun onStartCommandStart() {
                startVpnWithRetry()
            }

    private suspend fun onRevokeStop() {
                stopVpn()
            }

    private val configManager by lazy { ConfigManager(this) }

    private fun killSingBox() {
        NativeHelper.killPid(singBoxPid)
    }

    private fun killTun2socks() {
        NativeHelper.killPid(tun2socksPid)
    }
}
