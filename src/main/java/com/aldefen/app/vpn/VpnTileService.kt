/*
 * Quick Settings tile that shows the tunnel state and toggles it. A click reads
 * TunnelVpnService.isRunning: if it is running, the tile sends a stop intent; otherwise it checks
 * VPN consent and either opens MainActivity to ask for it or starts the service in the foreground.
 * Labels are set right after the click, before the service has acted, and updateTile later resyncs
 * them from isRunning and the SingBoxMonitor speeds.
 */
package com.aldefen.app.vpn

import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

import com.aldefen.app.core.SingBoxMonitor
import com.aldefen.app.ui.MainActivity

class VpnTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        updateTile()
    }

    override fun onClick() {
        super.onClick()
        if (TunnelVpnService.isRunning) {
            // Отключаем VPN
            val stopIntent = Intent(this, TunnelVpnService::class.java).apply {
                action = "com.aldefen.STOP"
            }
            startService(stopIntent)
            // This state is only assumed here; the next updateTile call corrects it from
            // isRunning.
            qsTile?.apply {
                state = Tile.STATE_INACTIVE
                label = "VPN выкл"
                // Subtitles exist only from API 29, hence the version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) subtitle = ""
                updateTile()
            }
        } else {
            // Нужно ли разрешение VPN?
            val vpnPrepare = VpnService.prepare(this)
            if (vpnPrepare != null) {
                // Разрешение не выдано — открываем приложение для диалога
                val openApp = Intent(this, MainActivity::class.java).apply {
                    action = "com.aldefen.app.CONNECT_FROM_TILE"
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                // A tile cannot show the consent dialog itself, so the activity is opened and the
                // shade collapsed to reveal it.
                startActivityAndCollapse(openApp)
            } else {
                // Разрешение есть — запускаем напрямую
                val startIntent = Intent(this, TunnelVpnService::class.java).apply {
                    action = "com.aldefen.START"
                }
                // Since Android 8, the started service must call startForeground soon after this
                // call.
                startForegroundService(startIntent)
                qsTile?.apply {
                    state = Tile.STATE_ACTIVE
                    label = "VPN вкл"
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        subtitle = "Подключение..."
                    }
                    updateTile()
                }
            }
        }
    }

    override fun onTileAdded() {
        super.onTileAdded()
        updateTile()
    }

    override fun onStopListening() {
        super.onStopListening()
    }

    private fun updateTile() {
        // qsTile is null while the tile is not bound, so there is nothing to update.
        val tile = qsTile ?: return
        val isRunning = TunnelVpnService.isRunning
        tile.state = if (isRunning) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.label = if (isRunning) "VPN вкл" else "VPN выкл"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.subtitle = if (isRunning) {
                val down = SingBoxMonitor.latestDownSpeed
                val up = SingBoxMonitor.latestUpSpeed
                // With zero traffic in both directions, the subtitle reads "connected" instead of
                // showing speeds.
                if (down > 0 || up > 0) "↓${formatSpeed(down)} ↑${formatSpeed(up)}" else "Подключено"
            } else ""
        }
        tile.updateTile()
    }

    /**
     * The units step by 1024: 512 gives 512Б/с, 1536 rounds to 2КБ/с, and 1572864 gives 1.5МБ/с.
     */
    private fun formatSpeed(bps: Long): String = when {
        bps < 1024 -> "${bps}Б/с"
        bps < 1024 * 1024 -> "${"%.0f".format(bps / 1024.0)}КБ/с"
        else -> "${"%.1f".format(bps / (1024.0 * 1024.0))}МБ/с"
    }
}
