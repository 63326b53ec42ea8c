/*
 * Polls a local HTTP API that lists open proxy connections, pausing 500 ms between polls while a
 * capture session runs, and turns the differences between successive lists into debug log lines
 * and a final text report. startCapture resets the counters and launches a loop on the IO
 * dispatcher that calls pollConnections. That fetches the JSON and hands it to parseAndLog, which
 * adds unseen ids to knownConns, refreshes byte counts and moves vanished ids into the closed
 * totals. stopCapture ends the loop, builds the report and empties the map; because startCapture,
 * stopCapture and parseAndLog all lock the instance, a poll result never interleaves with a reset
 * or a report.
 */
package com.aldefen.app.core

import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Captures traffic info by polling the Clash API `/connections`
 * every 500ms and diffing the connection list.
 */
class TrafficCaptureManager {

    /**
     * Volatile because the polling loop reads it on an IO thread without taking the lock, while
     * writes happen inside the synchronized methods.
     */
    @Volatile private var _isCapturing = false
    val isCapturing: Boolean get() = _isCapturing

    private var captureJob: Job? = null

    // Connections currently tracked during this capture session
    private val knownConns = ConcurrentHashMap<String, ConnSnapshot>()
    /**
     * These counters change only inside synchronized parseAndLog and are reset only by
     * startCapture, so they stay readable after stopCapture until the next session.
     */
    private var totalNewConns = 0
    private var totalClosedConns = 0
    // Bytes of the connections that closed during this capture session
    private var closedUp = 0L
    private var closedDown = 0L
    private var captureStartMs = 0L

    /**
     * Immutable; a traffic update replaces the map entry with a copy. firstSeenMs is when this
     * manager first saw the id, while startTime keeps the API's own string unparsed.
     */
    data class ConnSnapshot(
        val id: String,
        val host: String,
        val destIp: String,
        val destPort: Int,
        val network: String,
        val connType: String,
        val rule: String,
        val rulePayload: String,
        val chain: String,
        val upload: Long,
        val download: Long,
        val startTime: String,
        val firstSeenMs: Long,
        val lastUpdateMs: Long
    )

    @Synchronized
    fun startCapture(scope: CoroutineScope) {
        /**
         * A second start while running is ignored and keeps the current counters and job.
         */
        if (_isCapturing) return
        _isCapturing = true
        knownConns.clear()
        totalNewConns = 0
        totalClosedConns = 0
        closedUp = 0
        closedDown = 0
        captureStartMs = System.currentTimeMillis()

        LogsRepository.addSeparator("ЗАХВАТ ТРАФИКА НАЧАТ")
        LogsRepository.addDebug("capture: polling Clash API /connections every 500ms")
        LogsRepository.addDebug("capture: открой YouTube / Telegram и используй их, трафик будет записан")

        captureJob = scope.launch(Dispatchers.IO) {
            while (isActive && _isCapturing) {
                try {
                    pollConnections()
                } catch (e: Exception) {
                    // A failed poll is logged and the loop keeps going, so an unreachable API
                    // produces one debug line per cycle instead of ending the capture.
                    LogsRepository.addDebug("capture: poll error — ${e.javaClass.simpleName}: ${e.message}")
                }
                delay(500) // 500ms polling interval
            }
        }
    }

    @Synchronized
    fun stopCapture(): String {
        // Clearing the flag under the lock means a poll already in flight blocks on parseAndLog
        // until this method returns, then sees false and drops its result.
        _isCapturing = false
        captureJob?.cancel()
        captureJob = null

        // Integer division truncates, so 1999 ms reports as 1s.
        val durationSec = (System.currentTimeMillis() - captureStartMs) / 1000

        // Final calculations
        val totalUp = closedUp + knownConns.values.sumOf { it.upload }
        // Closed totals plus the last seen counts of still-open connections, e.g. 3000 B closed
        // plus open 1000 B and 500 B gives 4500 B.
        val totalDown = closedDown + knownConns.values.sumOf { it.download }

        LogsRepository.addSeparator("ЗАХВАТ ТРАФИКА ОСТАНОВЛЕН")
        LogsRepository.addDebug("capture: длительность ${durationSec}s, соединений: $totalNewConns новых, $totalClosedConns закрытых, ${knownConns.size} активных на момент остановки")
        LogsRepository.addDebug("capture: итого ↑${formatBytes(totalUp)} ↓${formatBytes(totalDown)}")

        // Build full report
        val sb = StringBuilder()
        sb.appendLine("═══════════════════════════════════════════════════════════════")
        sb.appendLine("  ALOE VPN — ЗАХВАТ ТРАФИКА")
        sb.appendLine("═══════════════════════════════════════════════════════════════")
        // Locale.US keeps the digits and zone offset in ASCII whatever the device locale is.
        sb.appendLine("Дата: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(Date())}")
        sb.appendLine("Длительность: ${durationSec}s")
        sb.appendLine("Соединений: $totalNewConns новых, $totalClosedConns закрытых")
        sb.appendLine("Трафик: ↑${formatBytes(totalUp)} ↓${formatBytes(totalDown)}")
        sb.appendLine()

        // Include capture-related log entries
        sb.appendLine("── ЛОГ СОЕДИНЕНИЙ ──")
        // Entries are matched by substring only, with no time check, so any entry carrying either
        // marker is copied, whatever session wrote it.
        val logEntries = LogsRepository.entries.value
        for (e in logEntries) {
            if (e.text.contains("capture:") || e.text.contains("ЗАХВАТ")) {
                sb.appendLine("[${e.level.name}] ${e.text}")
            }
        }
        sb.appendLine()

        // Connections still tracked (sorted by total traffic desc)
        sb.appendLine("── ВСЕ ОТСЛЕЖЕННЫЕ СОЕДИНЕНИЯ ──")
        // Only connections still open at stop are listed, largest combined up plus down first;
        // closed ones appear only through their log lines above.
        val sorted = knownConns.values.sortedByDescending { it.download + it.upload }
        for (c in sorted) {
            sb.appendLine("  ${c.network.uppercase()} ${c.host}:${c.destPort} (${c.destIp}) ↑${formatBytes(c.upload)} ↓${formatBytes(c.download)} chain=[${c.chain}] rule=${c.rule}:${c.rulePayload}")
        }

        // Cleanup
        knownConns.clear()

        return sb.toString()
    }

    // ── Internal: poll Clash API ──────────────────────────────────

    private fun pollConnections() {
        val url = "http://127.0.0.1:9090/connections"
        // A new connection is opened on every poll and disconnected on every exit path below.
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 1000   // fast timeout for local API
            readTimeout = 1000
            requestMethod = "GET"
            setRequestProperty("Authorization", "Bearer ${ConfigManager.CLASH_API_SECRET}")
        }
        try {
            conn.connect()
            // A non-200 reply counts as an empty poll: no state change and no log line.
            if (conn.responseCode != 200) {
                conn.disconnect()
                return
            }
            val json = conn.inputStream.bufferedReader().readText()
            conn.disconnect()
            parseAndLog(json)
        } catch (e: Exception) {
            conn.disconnect()
            // Rethrown so the loop in startCapture logs it after the connection is released.
            throw e // propagate so outer caller logs it
        }
    }

    @Synchronized
    private fun parseAndLog(json: String) {
        // A poll that ends after stopCapture leaves the report and the cleared state alone.
        if (!_isCapturing) return
        val obj = JSONObject(json)
        val now = System.currentTimeMillis()

        val downloadTotal = obj.optLong("downloadTotal", 0)
        val uploadTotal = obj.optLong("uploadTotal", 0)

        // Without a connections array the method returns before the closed check, so tracked
        // connections are not marked closed on that poll.
        val conns = obj.optJSONArray("connections") ?: return
        val currentIds = mutableSetOf<String>()

        for (i in 0 until conns.length()) {
            val c = conns.getJSONObject(i)
            val id = c.optString("id", "")
            // Entries without an id are skipped and left out of currentIds.
            if (id.isEmpty()) continue
            currentIds.add(id)
            val meta = c.optJSONObject("metadata") ?: JSONObject()

            // Falls back to the destination IP when host is missing or empty, and to "?" when both
            // are absent.
            val host = meta.optString("host", "").ifEmpty { meta.optString("destinationIP", "?") }
            val destIp = meta.optString("destinationIP", "?")
            val destPort = meta.optInt("destinationPort", 0)
            val srcIp = meta.optString("sourceIP", "?")
            val srcPort = meta.optInt("sourcePort", 0)
            val network = meta.optString("network", "?")
            val connectionType = meta.optString("type", "")
            val upload = c.optLong("upload", 0)
            val download = c.optLong("download", 0)
            val chains = c.optJSONArray("chains")
            // Chain names are joined in array order, e.g. ["A","B"] becomes "A→B".
            val chain = if (chains != null) {
                (0 until chains.length()).joinToString("→") { chains.getString(it) }
            } else ""
            val rule = c.optString("rule", "")
            val rulePayload = c.optString("rulePayload", "")
            val startTime = c.optString("start", "")

            val existing = knownConns[id]
            if (existing == null) {
                // NEW connection
                totalNewConns++
                val snap = ConnSnapshot(
                    id = id, host = host, destIp = destIp, destPort = destPort,
                    network = network, connType = connectionType,
                    rule = rule, rulePayload = rulePayload, chain = chain,
                    upload = upload, download = download,
                    startTime = startTime, firstSeenMs = now, lastUpdateMs = now
                )
                knownConns[id] = snap
                LogsRepository.addDebug(
                    "capture: ➕ NEW ${network.uppercase()} ${srcIp}:${srcPort} → ${host}:${destPort} (${destIp}) chain=[$chain] rule=$rule${if (rulePayload.isNotEmpty()) ":$rulePayload" else ""} type=$connectionType"
                )
            } else {
                // Update traffic — check for significant traffic update
                val dDown = download - existing.download
                val dUp = upload - existing.upload
                // Only growth updates the snapshot; if a count drops, the older higher values and
                // lastUpdateMs are kept.
                if (dDown > 0 || dUp > 0) {
                    knownConns[id] = existing.copy(
                        upload = upload, download = download, lastUpdateMs = now
                    )
                    // Strictly greater: a delta of exactly 1024 bytes updates silently, 1025 is
                    // logged.
                    if (dDown > 1024 || dUp > 1024) { // only log > 1KB deltas
                        LogsRepository.addDebug(
                            "capture: 📊 DATA ${network.uppercase()} ${host}:${destPort} Δ↑${formatBytes(dUp)} Δ↓${formatBytes(dDown)} (total ↑${formatBytes(upload)} ↓${formatBytes(download)})"
                        )
                    }
                }
            }
        }

        // Check for closed connections
        val closedIds = knownConns.keys.filter { it !in currentIds }
        // closedIds is a separate list, so removing keys here does not affect the set being
        // checked.
        for (id in closedIds) {
            // An id that is already gone is skipped and not counted twice.
            val snap = knownConns.remove(id) ?: continue
            totalClosedConns++
            closedUp += snap.upload
            closedDown += snap.download
            // Measured from first sight in this session, so a connection seen at 10,000 ms and
            // gone at 12,500 ms logs 2500 ms even if it opened earlier.
            val lifetimeMs = now - snap.firstSeenMs
            LogsRepository.addDebug(
                "capture: ❌ CLOSED ${snap.network.uppercase()} ${snap.host}:${snap.destPort} ↑${formatBytes(snap.upload)} ↓${formatBytes(snap.download)} lived=${lifetimeMs}ms chain=[${snap.chain}]"
            )
        }
    }

    /**
     * For example 1023 gives "1023B", 1536 gives "1.5KB" and 3,145,728 gives "3.00MB". Negative
     * deltas fall into the byte branch, and String.format uses the default locale, so the decimal
     * separator can be a comma.
     */
    private fun formatBytes(b: Long): String = when {
        b < 1024 -> "${b}B"
        b < 1024 * 1024 -> "${"%.1f".format(b / 1024.0)}KB"
        else -> "${"%.2f".format(b / 1024.0 / 1024.0)}MB"
    }
}
