/*
 * Copies tun2socks output line by line into LogsRepository with a "[t2s]" prefix, and echoes each
 * line to logcat, until the stream ends or reading fails.
 */
package com.aldefen.app.vpn

import android.util.Log

import com.aldefen.app.core.LogsRepository

import java.io.FileInputStream
import java.io.InputStreamReader

/**
 * Читает вывод tun2socks из его PFD построчно и пишет в LogsRepository.
 */
internal suspend fun TunnelVpnService.readTun2socksLog() {
    try {
        // Requires t2sLogPfd to be set; if it is null, !! throws into the catch below.
        val fd = t2sLogPfd!!.fileDescriptor
        InputStreamReader(FileInputStream(fd)).buffered().forEachLine { line ->
            Log.d("TunnelVpnService", "t2s: $line")
            LogsRepository.addLine("[t2s] $line")
        }
    } catch (e: Exception) {
        LogsRepository.addLine("tun2socks лог закрыт: ${e.message}")
    }
}
