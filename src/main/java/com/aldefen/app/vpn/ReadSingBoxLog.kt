package com.aldefen.app.vpn

import android.util.Log

import com.aldefen.app.core.LogsRepository

import java.io.FileInputStream
import java.io.InputStreamReader

/**
 * Читает вывод sing-box из его PFD построчно и пишет в LogsRepository.
 * Завершится сам, когда пайп будет закрыт.
 */
internal suspend fun TunnelVpnService.readSingBoxLog() {
    try {
        // If singBoxLogPfd is null, the !! throws here and the catch below logs it rather than
        // crashing.
        val fd = singBoxLogPfd!!.fileDescriptor
        // forEachLine returns only at end of stream, so this blocks until the pipe's write end
        // closes.
        InputStreamReader(FileInputStream(fd)).buffered().forEachLine { line ->
            Log.d("TunnelVpnService", "sb: $line")
            LogsRepository.addLine(line)
        }
    } catch (e: Exception) {
        LogsRepository.addLine("sing-box лог закрыт: ${e.message}")
    }
}
