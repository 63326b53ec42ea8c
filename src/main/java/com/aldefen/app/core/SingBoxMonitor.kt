/*
 * Tracks a VPN session's traffic rates, byte totals, elapsed time and TCP latency, publishing them
 * as state flows and mirroring the latest numbers in volatile companion fields that can be read
 * without an instance. startMonitoring launches two coroutines on an IO scope. One samples byte
 * counters every 1.5 s and the other times TCP connects every 10 s. Both loop only while status is
 * CONNECTED, so setStatus(CONNECTED) must happen before each loop's first check, at 1.5 s and 3 s.
 * Each sample prefers totals from a local HTTP connections endpoint and falls back to the app's
 * per-UID TrafficStats counters; stopMonitoring cancels both loops and zeroes everything.
 */
package com.aldefen.app.core

import android.net.TrafficStats
import android.os.Process
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class SingBoxMonitor {
    companion object {
        /**
         * Queried with a bearer header and 800 ms timeouts; its downloadTotal and uploadTotal are
         * treated as running byte counts.
         */
        private const val CLASH_CONNECTIONS_URL = "http://127.0.0.1:9090/connections"
        /**
         * Passed through ServerConfig.host before each probe on VPN_PORT.
         */
        private const val VPN_SERVER = "203.0.113.10"
        private const val VPN_PORT = 443
        /**
         * Both the sampling interval and the initial wait before the baseline snapshot is taken.
         */
        private const val SPEED_POLL_MS = 1_500L
        private const val PING_POLL_MS = 10_000L

        /**
         * Shared by every instance and written separately, so a reader may combine fields from
         * adjacent samples.
         */
        @Volatile var latestDownSpeed: Long = 0
        @Volatile var latestUpSpeed: Long = 0
        @Volatile var latestPing: Long = 0
        @Volatile var latestDownTotal: Long = 0
        @Volatile var latestUpTotal: Long = 0
    }

    /**
     * SupervisorJob keeps one loop's failure from cancelling the other; IO suits the blocking HTTP
     * and socket calls.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val appUid: Int = Process.myUid()

    private val _status = MutableStateFlow(VpnStatus.DISCONNECTED)
    val status: StateFlow<VpnStatus> = _status

    private val _speedStats = MutableStateFlow(SpeedStats())
    val speedStats: StateFlow<SpeedStats> = _speedStats

    /**
     * Capped at 40 points; a fresh list is assigned each sample because StateFlow only emits
     * values that differ by equals.
     */
    private val _speedHistory = MutableStateFlow<List<SpeedPoint>>(emptyList())
    val speedHistory: StateFlow<List<SpeedPoint>> = _speedHistory

    /**
     * Counted from when the speed coroutine starts, not from when status became CONNECTED.
     */
    private val _connectedSeconds = MutableStateFlow(0L)
    val connectedSeconds: StateFlow<Long> = _connectedSeconds

    private val _currentProtocol = MutableStateFlow("")
    val currentProtocol: StateFlow<String> = _currentProtocol

    private val _ping = MutableStateFlow(0L)
    val ping: StateFlow<Long> = _ping

    private var monitorJob: Job? = null
    private var pingJob: Job? = null

    fun setStatus(status: VpnStatus) { _status.value = status }

    /**
     * Zeroes only the companion mirrors; history, stats and ping flows keep their old values, so
     * restarting without stopMonitoring appends to the old history.
     */
    fun startMonitoring() {
        monitorJob?.cancel()
        pingJob?.cancel()

        latestDownSpeed = 0
        latestUpSpeed = 0
        latestPing = 0
        latestDownTotal = 0
        latestUpTotal = 0

        monitorJob = scope.launch {
            val startTime = System.currentTimeMillis()

            delay(SPEED_POLL_MS)

            // Totals are measured from this snapshot, so bytes counted before the session are
            // excluded.
            var baseSnapshot = readTrafficSnapshot()
            var lastSnapshot = baseSnapshot
            var lastTime = System.currentTimeMillis()
            var sessionDown = 0L
            var sessionUp = 0L

            while (isActive && _status.value == VpnStatus.CONNECTED) {
                // Integer division, e.g. 4,500 ms gives 4.
                _connectedSeconds.value = (System.currentTimeMillis() - startTime) / 1000

                val nextSnapshot = readTrafficSnapshot()
                // A stop during the blocking read has already reset the stats.
                if (!isActive) break
                val now = System.currentTimeMillis()
                // At least 1 ms so the speed division below can never divide by zero.
                val elapsed = max(now - lastTime, 1L)
                // Readings from the two sources are not comparable, so no speed is published this
                // round; continue also skips the delay, so the next sample follows at once.
                if (nextSnapshot.source != lastSnapshot.source) {
                    // Counter source changed: keep what the old source counted and start a new baseline
                    sessionDown += (lastSnapshot.rx - baseSnapshot.rx).coerceAtLeast(0)
                    sessionUp += (lastSnapshot.tx - baseSnapshot.tx).coerceAtLeast(0)
                    lastSnapshot = nextSnapshot
                    baseSnapshot = nextSnapshot
                    lastTime = now
                    continue
                }

                // A counter that goes backwards yields 0 instead of a negative speed.
                val rxDelta = (nextSnapshot.rx - lastSnapshot.rx).coerceAtLeast(0)
                val txDelta = (nextSnapshot.tx - lastSnapshot.tx).coerceAtLeast(0)

                // Bytes per second, e.g. 300,000 bytes over 1,500 ms gives 200,000.
                val downSpeed = (rxDelta * 1000L) / elapsed
                val upSpeed = (txDelta * 1000L) / elapsed

                // Earlier sources' bytes plus this source's gain since its baseline, e.g. 5,000 +
                // (12,500 − 10,000) = 7,500.
                val currentDownTotal = sessionDown + (nextSnapshot.rx - baseSnapshot.rx).coerceAtLeast(0)
                val currentUpTotal = sessionUp + (nextSnapshot.tx - baseSnapshot.tx).coerceAtLeast(0)

                _speedStats.value = SpeedStats(
                    downSpeed = downSpeed,
                    upSpeed = upSpeed,
                    downTotal = currentDownTotal,
                    upTotal = currentUpTotal
                )

                latestDownSpeed = downSpeed
                latestUpSpeed = upSpeed
                latestDownTotal = currentDownTotal
                latestUpTotal = currentUpTotal

                val newList = _speedHistory.value.toMutableList()
                newList.add(SpeedPoint(down = downSpeed, up = upSpeed))
                if (newList.size > 40) newList.removeAt(0)
                _speedHistory.value = newList

                // Set before the delay, so the next elapsed covers the delay plus the next read.
                lastTime = now
                delay(SPEED_POLL_MS)
                lastSnapshot = nextSnapshot
            }
        }

        pingJob = scope.launch {
            // First probe waits 3 s; later ones wait 10 s plus probe time, up to about 9 s for
            // three timeouts.
            delay(3000)
            while (isActive && _status.value == VpnStatus.CONNECTED) {
                val pingMs = measureTcpPing(ServerConfig.host(VPN_SERVER), VPN_PORT)
                // A failed probe returns -1, so the last good ping is kept; a stop during the
                // probe has already reset it.
                if (pingMs > 0 && isActive) {
                    _ping.value = pingMs
                    latestPing = pingMs
                }
                delay(PING_POLL_MS)
            }
        }
    }

    /**
     * Also sets status DISCONNECTED, so the loops would stop on their next check even without the
     * cancels.
     */
    fun stopMonitoring() {
        monitorJob?.cancel()
        pingJob?.cancel()
        _status.value = VpnStatus.DISCONNECTED
        _speedStats.value = SpeedStats()
        _speedHistory.value = emptyList()
        _connectedSeconds.value = 0
        _currentProtocol.value = ""
        _ping.value = 0
        latestDownSpeed = 0
        latestUpSpeed = 0
        latestPing = 0
        latestDownTotal = 0
        latestUpTotal = 0
    }

    /**
     * Only stored and exposed; stopMonitoring clears it to an empty string.
     */
    fun setCurrentProtocol(p: String) { _currentProtocol.value = p }
    /**
     * After this the scope is cancelled, so startMonitoring can no longer run its loops.
     */
    fun destroy() { scope.cancel() }

    /**
     * Tries the endpoint on every call; the source tag lets the speed loop detect a switch between
     * counters.
     */
    private fun readTrafficSnapshot(): TrafficSnapshot {
        val clash = readClashTotals()
        if (clash != null) {
            return TrafficSnapshot(
                rx = clash.first,
                tx = clash.second,
                source = TrafficCounterSource.CLASH
            )
        }

        return TrafficSnapshot(
            rx = safeUidRxBytes(),
            tx = safeUidTxBytes(),
            source = TrafficCounterSource.UID
        )
    }

    private fun readClashTotals(): Pair<Long, Long>? {
        return try {
            val connection = (URL(CLASH_CONNECTIONS_URL).openConnection() as HttpURLConnection).apply {
                connectTimeout = 800
                readTimeout = 800
                requestMethod = "GET"
                // Token comes from ConfigManager.CLASH_API_SECRET.
                setRequestProperty("Authorization", "Bearer ${ConfigManager.CLASH_API_SECRET}")
            }
            // Any exception, a non-200 reply, or a missing or negative total gives null, so the
            // per-UID counters are used instead.
            // The code is checked before the stream is opened: an error code makes inputStream
            // throw, which would skip the disconnect.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                connection.disconnect()
                return null
            }
            connection.inputStream.bufferedReader().use { reader ->
                val json = JSONObject(reader.readText())
                connection.disconnect()
                // Download and upload are checked differently but with the same outcome: a missing
                // or negative value returns null.
                val downTotal = json.optLong("downloadTotal", -1L).takeIf { it >= 0 }
                val upTotal = json.optLong("uploadTotal", -1L)
                // This return leaves readClashTotals itself, since use is inline, and the reader
                // is still closed.
                if (downTotal == null || upTotal < 0) return null
                Pair(downTotal, upTotal)
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * TrafficStats.UNSUPPORTED maps to 0, so on such devices speeds and totals stay 0.
     */
    private fun safeUidRxBytes(): Long {
        val value = TrafficStats.getUidRxBytes(appUid)
        return if (value == TrafficStats.UNSUPPORTED.toLong()) 0 else value
    }

    private fun safeUidTxBytes(): Long {
        val value = TrafficStats.getUidTxBytes(appUid)
        return if (value == TrafficStats.UNSUPPORTED.toLong()) 0 else value
    }

    /**
     * Three sequential connects with 3,000 ms timeouts; failures are skipped and the fastest is
     * kept, e.g. 48, fail, 42 gives 42, and all failures give −1. A sub-millisecond connect gives
     * 0, which the ping loop ignores like a failure.
     */
    private fun measureTcpPing(host: String, port: Int): Long {
        val samples = mutableListOf<Long>()
        repeat(3) {
            val start = System.currentTimeMillis()
            try {
                // The socket closes right after connecting, so only the handshake time is counted.
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(host, port), 3000)
                }
                samples.add(System.currentTimeMillis() - start)
            } catch (_: Exception) {}
        }
        return if (samples.isNotEmpty()) samples.minOrNull() ?: -1L else -1L
    }
}
