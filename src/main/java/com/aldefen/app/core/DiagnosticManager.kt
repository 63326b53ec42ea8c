/*
 * Runs a one-shot network and VPN health check and renders it as a plain-text report.
 * runFullDiagnostics clears the shared report buffer and results list, then calls each collector
 * and test in a fixed order: device, network, VPN state, DNS, TCP, HTTP, SOCKS5, speed, Clash API,
 * config dump and log dump. Every blocking network call is submitted to the daemon thread pool and
 * waited on with a hard timeout, so one hung socket cannot stall the whole run. Each step appends
 * lines to the StringBuilder through header, section and line, and some steps also add DiagResult
 * rows to results. The finished text is returned to the caller and can be saved with exportToFile.
 */
package com.aldefen.app.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.aldefen.app.vpn.TunnelVpnService
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class DiagnosticManager(private val context: Context) {

    /**
     * Both helpers only forward to LogsRepository; the report text is built separately in sb, so a
     * message may appear in one, the other or both.
     */
    private fun debug(msg: String) = LogsRepository.addDebug(msg)

    private fun info(msg: String) = LogsRepository.addLine(msg)

    private val configManager = ConfigManager(context)
    /**
     * Cleared at the start of each run and filled as the run goes. Only the DNS, TCP, Ping, VPN,
     * SOCKS5 and Speed checks add entries here. The direct and normal-site HTTP checks go only into the
     * report text.
     */
    val results = mutableListOf<DiagResult>()
    /**
     * Report buffer shared by every step of a run. It is cleared only at the start of
     * runFullDiagnostics, so two overlapping runs on one instance would write into the same text
     * and the same results list.
     */
    private val sb = StringBuilder()
    /**
     * Cached pool: a new thread is made whenever none is idle, so a probe still blocked after its
     * caller gave up does not hold up the next one. The threads are daemon threads, so a stuck
     * probe does not keep the process from exiting. The nanoTime suffix gives each thread a
     * distinct name in thread dumps.
     */
    private val executor = Executors.newCachedThreadPool { r ->
        Thread(r).apply { isDaemon = true; name = "diag-${System.nanoTime()}" }
    }

    /**
     * Outcome of one testHttpUrlHard call. A timing of -1 means that phase was never measured, and
     * formatResult leaves it out. On a hard timeout or exception only name, success=false, totalMs
     * and error are filled.
     */
    data class HttpTestResult(
        val name: String,
        val success: Boolean,
        val dnsMs: Long = -1,
        val connectMs: Long = -1,
        val tlsMs: Long = -1,
        val ttfbMs: Long = -1,
        val totalMs: Long = -1,
        val httpCode: Int = -1,
        val bytesReceived: Int = 0,
        val tlsVersion: String? = null,
        val tlsCipher: String? = null,
        val serverIp: String? = null,
        val redirectUrl: String? = null,
        val error: String? = null
    )

    /**
     * Must be called from a coroutine. withContext moves the whole sequential run onto the IO
     * dispatcher because every step blocks on sockets or files. onProgress is called once before
     * each step and once with the final message, so the caller gets 13 updates per run.
     */
    suspend fun runFullDiagnostics(onProgress: (String) -> Unit = NoOpStringHandler): String = withContext(Dispatchers.IO) {
        /**
         * Both are reset together, so the returned text and results describe the same run.
         */
        sb.clear()
        results.clear()
        val start = System.currentTimeMillis()

        header("ALDEFEN — ПОЛНЫЙ ДИАГНОСТИЧЕСКИЙ ОТЧЁТ")
        /**
         * The Z pattern adds the numeric zone offset, so a report read on another device still
         * shows when it was taken.
         */
        line("Дата: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(Date())}")
        line("")

        onProgress("Сбор информации об устройстве...")
        collectDeviceInfo()

        onProgress("Проверка сети...")
        collectNetworkInfo()

        onProgress("Состояние VPN...")
        collectVpnState()

        onProgress("Тест DNS...")
        testDnsResolution()

        onProgress("TCP подключения...")
        testTcpConnectivity()

        onProgress("Тест HTTP (заблокированные сайты)...")
        testHttpSites()

        onProgress("Тест SOCKS5 прокси...")
        testSocks5Proxy()

        onProgress("Тест скорости...")
        testDownloadSpeed()

        onProgress("Clash API...")
        testClashApi()

        onProgress("Конфигурация...")
        dumpSingboxConfig()

        onProgress("Сбор логов...")
        dumpAllLogs()

        /**
         * Wall-clock span of the whole run, from before the device section to after the log dump.
         */
        val elapsed = System.currentTimeMillis() - start
        line("")
        header("ДИАГНОСТИКА ЗАВЕРШЕНА (${elapsed}ms)")
        info("✅ Диагностика завершена за ${elapsed}ms")
        onProgress("Готово!")

        /**
         * The text is copied out of sb; the builder keeps its contents until the next run clears
         * it.
         */
        sb.toString()
    }

    // ═══════════════════════════════════════════════════
    // SYSTEM INFO
    // ═══════════════════════════════════════════════════

    private fun collectDeviceInfo() {
        section("УСТРОЙСТВО")
        debug("── Сбор информации об устройстве ──")
        val manufacturer = "${Build.MANUFACTURER} ${Build.MODEL}"
        val android = "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
        val arch = Build.SUPPORTED_ABIS.joinToString()
        val kernel = System.getProperty("os.version") ?: "?"
        line("Модель:       $manufacturer")
        line("Android:      $android")
        line("Архитектура:  $arch")
        line("Ядро:         $kernel")
        debug("Device: $manufacturer | Android $android | ABI: $arch | Kernel: $kernel")

        // These figures describe the app's own JVM heap, not device RAM. Integer division floors
        // each one to whole megabytes.
        val rt = Runtime.getRuntime()
        val maxMb = rt.maxMemory() / 1024 / 1024
        val freeMb = rt.freeMemory() / 1024 / 1024
        val totalMb = rt.totalMemory() / 1024 / 1024
        // Used heap is the allocated heap minus its free part; for example total=64MB and
        // free=20MB give used=44MB.
        val usedMb = totalMb - freeMb
        line("JVM RAM:      used=${usedMb}MB / total=${totalMb}MB / max=${maxMb}MB")
        line("Processors:   ${rt.availableProcessors()}")
        debug("RAM: used=${usedMb}MB total=${totalMb}MB max=${maxMb}MB | CPUs: ${rt.availableProcessors()}")
        line("")
    }

    private fun collectNetworkInfo() {
        section("СЕТЬ")
        debug("── Сбор информации о сети ──")
        try {
            // Any exception in the lookups below is caught at the end, so a missing service or
            // permission turns into a single ERROR line instead of ending the run.
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val active = cm.activeNetwork
            // With no active network both caps and linkProps stay null and their blocks are
            // skipped, leaving only the "Active net: NO" line.
            val caps = active?.let { cm.getNetworkCapabilities(it) }
            val linkProps = active?.let { cm.getLinkProperties(it) }

            line("Active net:   ${if (active != null) "YES" else "NO"}")
            debug("Active network: ${active != null}")

            // The transport flags are independent; for example a VPN running over WiFi can show
            // both WiFi and VPN as true.
            caps?.let {
                val wifi = it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                val cell = it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                val vpn = it.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                val notMetered = it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                val internet = it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                val validated = it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                line("WiFi:         $wifi")
                line("Mobile:       $cell")
                line("VPN:          $vpn")
                line("NotMetered:   $notMetered")
                line("Internet:     $internet")
                line("Validated:    $validated")
                debug("Transports: WiFi=$wifi Mobile=$cell VPN=$vpn | Capabilities: Internet=$internet Validated=$validated NotMetered=$notMetered")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val downBw = it.linkDownstreamBandwidthKbps
                    val upBw = it.linkUpstreamBandwidthKbps
                    line("Down BW:      $downBw Kbps")
                    line("Up BW:        $upBw Kbps")
                    debug("Bandwidth: Down=${downBw}Kbps Up=${upBw}Kbps")
                }
            }

            linkProps?.let {
                val iface = it.interfaceName
                // DnsAddressFormatter turns each InetAddress into text before the addresses are
                // joined.
                val dns = it.dnsServers.joinToString(transform = DnsAddressFormatter)
                val mtu = it.mtu
                line("Interface:    $iface")
                line("DNS servers:  $dns")
                // Each route after the first starts on a new line indented by 14 spaces, so it
                // lines up under the value column of the labels above.
                line("Routes:       ${it.routes.joinToString("\n              ")}")
                line("MTU:          $mtu")
                debug("Interface=$iface DNS=[$dns] MTU=$mtu")
                debug("Routes: ${it.routes.joinToString(" | ")}")
            }
        } catch (e: Exception) {
            line("ERROR: ${e.message}")
            debug("⚠ Network info error: ${e.javaClass.simpleName}: ${e.message}")
        }
        line("")
    }

    private fun collectVpnState() {
        section("СОСТОЯНИЕ VPN")
        debug("── Проверка состояния VPN ──")
        // Reads the service's isRunning value at this moment; it is not watched for changes while
        // the rest of the run goes on.
        val running = TunnelVpnService.isRunning
        val configPath = configManager.getSingBoxConfigPath()
        val configExists = File(configPath).exists()
        line("isRunning:    $running")
        line("Config path:  $configPath")
        line("Config exists: $configExists")
        debug("VPN isRunning=$running configExists=$configExists path=$configPath")

        // Generated Android config
        val androidConfig = runtimeConfigFile()
        // A missing file reports size 0 and the word "missing" instead of a byte count.
        val hasAndroidConfig = androidConfig.exists()
        val androidConfigSize = if (hasAndroidConfig) androidConfig.length() else 0L
        line("Android cfg:  $hasAndroidConfig (${if (hasAndroidConfig) "${androidConfigSize} bytes" else "missing"})")
        debug("Android config: exists=$hasAndroidConfig size=${androidConfigSize}B")

        // Binaries
        val nativeDir = context.applicationInfo.nativeLibraryDir
        // The binaries are looked up only in the app's native library directory; sizes are floored
        // to whole kilobytes.
        val singBox = File(nativeDir, "libsingbox.so")
        val tun2socks = File(nativeDir, "libtun2socks.so")
        line("sing-box:     ${singBox.exists()} (${if (singBox.exists()) "${singBox.length()/1024}KB" else "missing"})")
        line("tun2socks:    ${tun2socks.exists()} (${if (tun2socks.exists()) "${tun2socks.length()/1024}KB" else "missing"})")
        line("Native dir:   $nativeDir")
        // Unlike the report lines, length() is called here even for missing files; File.length
        // returns 0 for a file that does not exist, so these print 0KB.
        debug("Binaries: sing-box=${singBox.exists()}(${singBox.length()/1024}KB) tun2socks=${tun2socks.exists()}(${tun2socks.length()/1024}KB)")
        line("")
    }

    // ═══════════════════════════════════════════════════
    // DNS RESOLUTION
    // ═══════════════════════════════════════════════════

    private fun testDnsResolution() {
        section("DNS RESOLUTION")
        debug("── Тест DNS-резолвинга ──")
        val domains = listOf(
            "youtube.com",
            "www.youtube.com",
            "instagram.com",
            "twitter.com",
            "x.com",
            "facebook.com",
            "discord.com",
            "google.com",
            "203.0.113.20",
            "1.1.1.1"
        )

        // Each name is resolved separately and always gets one DiagResult, whether it resolves,
        // times out or throws. The two literal addresses in the list go through the same path;
        // getAllByName returns them without a lookup.
        for (domain in domains) {
            debug("DNS: резолв $domain ...")
            val start = System.currentTimeMillis()
            try {
                // The lookup runs on the pool because InetAddress.getAllByName has no timeout of
                // its own. The address list is mapped to strings inside the task, so only text
                // crosses back to this thread.
                val future = executor.submit(Callable {
                    InetAddress.getAllByName(domain).map { it.hostAddress ?: "?" }
                })
                val resolved = try {
                    // Waits at most 5 s; the elapsed time taken below therefore stays near 5000ms
                    // even when the resolver hangs for longer.
                    future.get(5, TimeUnit.SECONDS)
                } catch (e: TimeoutException) {
                    // cancel(true) interrupts the worker, but the resolver call may keep running
                    // in the background; its result is simply ignored.
                    future.cancel(true)
                    null
                }
                val elapsed = System.currentTimeMillis() - start

                // A null here can only come from the timeout branch, because a failed lookup
                // throws instead of returning.
                if (resolved != null) {
                    val ips = resolved.joinToString()
                    line("  ✓ %-22s → %-40s (%dms)".format(domain, ips, elapsed))
                    debug("DNS OK: $domain → $ips (${elapsed}ms)")
                    results.add(DiagResult("DNS", domain, true, ips, elapsed))
                } else {
                    line("  ✗ %-22s → TIMEOUT (>5000ms)".format(domain))
                    debug("DNS TIMEOUT: $domain (>5000ms) — возможно заблокирован или DNS не отвечает")
                    results.add(DiagResult("DNS", domain, false, "TIMEOUT", elapsed))
                }
            } catch (e: Exception) {
                val elapsed = System.currentTimeMillis() - start
                // future.get wraps the task's failure in an ExecutionException. Unwrapping reports
                // the real cause, such as UnknownHostException, rather than the wrapper.
                val cause = unwrapException(e)
                line("  ✗ %-22s → ERROR: ${cause.message} (%dms)".format(domain, elapsed))
                debug("DNS ERROR: $domain → ${cause.javaClass.simpleName}: ${cause.message} (${elapsed}ms)")
                results.add(DiagResult("DNS", domain, false, cause.message ?: cause.javaClass.simpleName, elapsed))
            }
        }
        line("")
    }

    // ═══════════════════════════════════════════════════
    // TCP CONNECTIVITY
    // ═══════════════════════════════════════════════════

    private fun testTcpConnectivity() {
        section("TCP CONNECTIVITY")
        debug("── Тест TCP-подключений ──")
        val targets = listOf(
            "203.0.113.10" to 8443,
            "203.0.113.10" to 443,
            "203.0.113.10" to 22,
            "1.1.1.1" to 443,
            "8.8.8.8" to 443,
            "77.88.8.8" to 443
        )

        // Every target always gets one TCP DiagResult, and the one host and port pair checked
        // below also gets an extra Ping row that uses the same timing.
        for ((host, port) in targets) {
            debug("TCP: подключение к $host:$port ...")
            val start = System.currentTimeMillis()
            try {
                // The socket is opened only to prove a TCP handshake completes; use closes it
                // right after, and nothing is sent.
                val future = executor.submit(Callable {
                    val socket = Socket()
                    socket.use {
                        // Host text goes through ServerConfig.host before the address is built;
                        // the 5000ms connect timeout applies to the socket itself.
                        socket.connect(InetSocketAddress(ServerConfig.host(host), port), 5000)
                        true
                    }
                })
                val connected = try {
                    // The 6 s wait is longer than the 5 s socket timeout. A slow handshake
                    // therefore normally ends as a SocketTimeoutException in the catch below,
                    // reported by exception name, and "TIMEOUT" appears only when the thread stays
                    // blocked beyond that.
                    future.get(6, TimeUnit.SECONDS)
                } catch (e: TimeoutException) {
                    future.cancel(true)
                    false
                }
                val elapsed = System.currentTimeMillis() - start
                val mark = if (connected) "✓" else "✗"
                // elapsed is the only format argument; host and port are put in by string
                // templates before format runs.
                line("  $mark $host:$port → ${if (connected) "OK" else "TIMEOUT"} (%dms)".format(elapsed))
                debug("TCP ${if (connected) "OK" else "FAIL"}: $host:$port (${elapsed}ms)")
                results.add(DiagResult("TCP", "$host:$port", connected, if (connected) "OK" else "TIMEOUT", elapsed))

                // Если это VPN сервер — добавляем запись в ping
                if (host == "203.0.113.10" && port == 443) {
                    // Same connected flag and elapsed as the TCP row above, listed under the Ping
                    // category.
                    results.add(DiagResult("Ping", "VPN server", connected,
                        if (connected) "TCP reachable" else "TCP timeout", elapsed))
                }
            } catch (e: Exception) {
                val elapsed = System.currentTimeMillis() - start
                // Connection refused or unreachable errors come here wrapped in
                // ExecutionException; the innermost cause gives the message.
                val cause = unwrapException(e)
                line("  ✗ $host:$port → ${cause.javaClass.simpleName}: ${cause.message} (${elapsed}ms)")
                debug("TCP ERROR: $host:$port → ${cause.javaClass.simpleName}: ${cause.message} (${elapsed}ms)")
                results.add(DiagResult("TCP", "$host:$port", false,
                    cause.message ?: cause.javaClass.simpleName, elapsed))
                if (host == "203.0.113.10" && port == 443) {
                    results.add(DiagResult("Ping", "VPN server", false,
                        cause.message ?: cause.javaClass.simpleName, elapsed))
                }
            }
        }
        line("")
    }

    // ═══════════════════════════════════════════════════
    // HTTP TESTS
    // ═══════════════════════════════════════════════════

    private fun testHttpSites() {
        section("HTTP TESTS")
        debug("── Тест HTTP сайтов ──")
        debug("⚠ Наше приложение исключено из VPN (addDisallowedApplication).")
        debug("⚠ Прямые HTTP = реальная сеть (DPI). Через прокси = VPN туннель.")
        line("")

        // Проверяем доступность SOCKS5 прокси sing-box
        val proxyAvailable = try {
            // Quick 2 s TCP check of the local SOCKS port. Any exception, including a refused
            // connection, counts as unavailable.
            Socket().use { it.connect(InetSocketAddress("127.0.0.1", 2080), 2000) }
            true
        } catch (e: Exception) { false }

        // With no proxy the tunnel section below is skipped. The direct and normal-site sections
        // always run.
        val proxy = if (proxyAvailable) Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 2080)) else null
        line("  SOCKS5 прокси (127.0.0.1:2080): ${if (proxyAvailable) "✓ ДОСТУПЕН" else "✗ НЕДОСТУПЕН"}")
        debug("SOCKS5 proxy: ${if (proxyAvailable) "OPEN" else "CLOSED"}")
        line("")

        val blockedSites = listOf(
            "https://www.youtube.com" to "YouTube",
            "https://www.instagram.com" to "Instagram",
            "https://twitter.com" to "Twitter/X",
            "https://x.com" to "X.com",
            "https://www.facebook.com" to "Facebook",
            "https://discord.com" to "Discord",
            "https://www.linkedin.com" to "LinkedIn"
        )

        val normalSites = listOf(
            "https://www.google.com" to "Google",
            "https://ya.ru" to "Яндекс",
            "https://mail.ru" to "Mail.ru",
            "https://api.aldefen.example/api/connect" to "VPN API",
            "https://www.gstatic.com/generate_204" to "gstatic 204"
        )

        // 1. Заблокированные сайты ЧЕРЕЗ VPN ТУННЕЛЬ (SOCKS5 прокси)
        line("  ── Заблокированные сайты через VPN туннель (SOCKS5 прокси) ──")
        debug("── Заблокированные сайты через SOCKS5 прокси ──")
        // The tunnel run gets 8000ms per site against 6000ms for the direct runs, since each
        // request also passes through the local proxy.
        if (proxy != null) {
            for ((url, name) in blockedSites) {
                // The "[VPN]" or "[DIRECT]" suffix only changes the label in the debug log. The
                // report line and the DiagResult use the plain site name.
                val r = testHttpUrlHard(url, "$name [VPN]", timeoutMs = 8000, proxy = proxy)
                val mark = if (r.success) "✓" else "✗"
                line("  $mark %-28s %s".format(name, formatResult(r)))
                results.add(DiagResult("VPN", name, r.success, formatResult(r), r.totalMs))
            }
        } else {
            line("  ⚠ SOCKS5 прокси недоступен — sing-box не запущен?")
            debug("⚠ Пропуск тестов через прокси — sing-box не запущен")
            // One failed VPN row is still added per site, so results always holds a row for each
            // of the seven blocked sites, whether or not the proxy is up.
            results.addAll(blockedSites.map { (_, name) ->
                DiagResult("VPN", name, false, "SOCKS5 proxy unavailable")
            })
        }
        line("")

        // 2. Заблокированные сайты НАПРЯМУЮ (без VPN — покажет DPI)
        line("  ── Заблокированные сайты НАПРЯМУЮ (без VPN, показывает DPI) ──")
        debug("── Заблокированные сайты напрямую (DPI тест) ──")
        for ((url, name) in blockedSites) {
            // No proxy is given, so the request goes out on the app's own network path; these
            // results are written to the report only.
            val r = testHttpUrlHard(url, "$name [DIRECT]", timeoutMs = 6000)
            val mark = if (r.success) "✓" else "✗"
            line("  $mark %-28s %s".format(name, formatResult(r)))
        }

        line("")

        // 3. Обычные сайты (напрямую — эталон)
        line("  ── Обычные сайты (не заблокированы) ──")
        debug("── Обычные сайты ──")
        for ((url, name) in normalSites) {
            // Same direct path and 6 s limit as the blocked-site pass, so the two lists can be
            // compared line by line.
            val r = testHttpUrlHard(url, name, timeoutMs = 6000)
            val mark = if (r.success) "✓" else "✗"
            line("  $mark %-28s %s".format(name, formatResult(r)))
        }
        line("")
    }

    /**
     * Builds one report line from an HttpTestResult. Negative timings, zero bytes and null TLS or
     * error fields are left out.
     */
    private fun formatResult(r: HttpTestResult): String {
        val parts = mutableListOf<String>()
        // httpCode and totalMs are always printed. A hard timeout therefore reads like "HTTP -1
        // total=8003ms ERR: HARD TIMEOUT >8000ms (DPI?)".
        parts += "HTTP ${r.httpCode}"
        if (r.dnsMs >= 0) parts += "dns=${r.dnsMs}ms"
        if (r.connectMs >= 0) parts += "conn=${r.connectMs}ms"
        if (r.tlsMs >= 0) parts += "tls=${r.tlsMs}ms"
        if (r.ttfbMs >= 0) parts += "ttfb=${r.ttfbMs}ms"
        // totalMs is measured from before the task was submitted, so it includes the wait in the
        // pool and any local DNS lookup.
        parts += "total=${r.totalMs}ms"
        if (r.bytesReceived > 0) parts += "${r.bytesReceived}B"
        if (r.tlsVersion != null) parts += "[${r.tlsVersion}]"
        if (r.tlsCipher != null) parts += "[${r.tlsCipher}]"
        if (r.error != null) parts += "ERR: ${r.error}"
        return parts.joinToString(" ")
    }

    /**
     * Runs one GET in a pool task and always returns a result, never throws. Success means a
     * status code in 200..499, so a 404 still shows that the server was reached. timeoutMs bounds
     * the whole attempt, from DNS through the body read.
     */
    private fun testHttpUrlHard(urlStr: String, label: String, timeoutMs: Long = 6000, proxy: Proxy? = null): HttpTestResult {
        debug("HTTP: $label ($urlStr) — старт, таймаут ${timeoutMs}ms${if (proxy != null) " через прокси" else ""}")
        val start = System.currentTimeMillis()

        // Принудительный таймаут через отдельный поток — останавливает даже зависший TLS handshake
        val connRef = arrayOfNulls<HttpURLConnection>(1)
        // The connection is stored in connRef as soon as it is opened. If the wait below times
        // out, this thread can then disconnect it from outside the worker.
        val future = executor.submit(Callable {
            val url = URL(urlStr)

            // DNS
            debug("  ↳ DNS резолв ${url.host} ...")
            val dnsStart = System.currentTimeMillis()
            // Through the proxy the name is resolved on the far side, so no local lookup is made.
            val addr = if (proxy == null) InetAddress.getByName(url.host) else null
            // With a proxy no lookup is made, so dnsMs is close to 0 and serverIp stays "?".
            val dnsMs = System.currentTimeMillis() - dnsStart
            val serverIp = addr?.hostAddress ?: "?"
            debug("  ↳ DNS OK: ${url.host} → $serverIp (${dnsMs}ms)")

            // Connect + TLS handshake
            debug("  ↳ HTTP connect ${url.host}:${if (url.port > 0) url.port else url.defaultPort} ...")
            val connectStart = System.currentTimeMillis()
            // openConnection only creates the object; the network work starts at connect() below.
            val conn = if (proxy != null) url.openConnection(proxy) as HttpURLConnection
                       else url.openConnection() as HttpURLConnection
            connRef[0] = conn
            // Gives the connect phase what is left of the budget after DNS, minus 500ms, kept
            // within 1000..5000ms. For example 8000ms with a proxy gives 7500, capped to 5000;
            // 6000ms after a 4800ms lookup gives 700, raised to 1000.
            conn.connectTimeout = ((timeoutMs - dnsMs - 500)).toInt().coerceIn(1000, 5000)
            conn.readTimeout = 3000
            conn.requestMethod = "GET"
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14; AldeFen-Diag)")
            // Redirects are followed only within the same protocol, so a 3xx that switches between
            // http and https is returned as is and caught by the redirect check below.
            conn.instanceFollowRedirects = true

            // Этот вызов может ЗАВИСНУТЬ — его остановит future.get(timeout)
            conn.connect()
            // For HTTPS, connect() returns only after both the TCP and TLS handshakes, so
            // connectMs covers both.
            val connectMs = System.currentTimeMillis() - connectStart
            debug("  ↳ TCP connected (${connectMs}ms)")

            // Перехватываем TLS-детали через рефлексию на HttpsURLConnection
            var tlsVersion: String? = null
            var tlsCipher: String? = null
            var tlsMs = -1L
            // TLS details are sought only for https URLs; over plain http all three TLS values
            // stay unset.
            if (conn is HttpsURLConnection) {
                var sslSession: SSLSocket? = null
                try {
                    // Reaches into the platform's HttpsURLConnection implementation through the
                    // private fields "delegate" and then "connection". If either field is missing,
                    // the empty catch leaves sslSession null and only the fallback below can fill
                    // the cipher.
                    val delegateField = conn::class.java.getDeclaredField("delegate")
                    delegateField.isAccessible = true
                    val delegate = delegateField.get(conn)
                    if (delegate != null) {
                        val connField = delegate::class.java.getDeclaredField("connection")
                        connField.isAccessible = true
                        val socket = connField.get(delegate)
                        // Any socket that is not an SSLSocket is ignored, leaving sslSession null.
                        if (socket is SSLSocket) {
                            sslSession = socket
                        }
                    }
                } catch (_: Exception) {}

                try {
                    tlsVersion = sslSession?.session?.protocol
                    tlsCipher = sslSession?.session?.cipherSuite
                    // This is the time between connect() returning and this point: the total since
                    // connectStart minus connectMs.
                    tlsMs = System.currentTimeMillis() - connectStart - connectMs
                } catch (_: Exception) { tlsMs = -1 }

                // HttpsURLConnection.cipherSuite is the public fallback; it can give the cipher
                // but never the protocol version.
                if (tlsCipher == null) {
                    try { tlsCipher = conn.cipherSuite } catch (_: Exception) {}
                }
            }

            if (tlsVersion != null || tlsCipher != null) {
                debug("  ↳ TLS: version=$tlsVersion cipher=$tlsCipher (handshake ~${if (tlsMs > 0) "${tlsMs}ms" else "?"})")
            }

            // TTFB
            debug("  ↳ Ожидание ответа (responseCode) ...")
            // responseCode blocks until the status line arrives, bounded by the 3000ms readTimeout
            // and by the outer hard timeout.
            val code = conn.responseCode // может зависнуть
            // Measured from connectStart, so TTFB includes the connect and TLS time already
            // counted in connectMs.
            val ttfbMs = System.currentTimeMillis() - connectStart
            debug("  ↳ HTTP $code (TTFB=${ttfbMs}ms)")

            // Redirect check
            val redirectUrl = if (code in 300..399) conn.getHeaderField("Location") else null
            if (redirectUrl != null) debug("  ↳ Redirect → $redirectUrl")

            // Read body with hard limit
            var bytesReceived = 0
            try {
                // errorStream is used for 4xx and 5xx, where inputStream would throw. It may be
                // null, in which case bytesReceived stays 0.
                val stream = if (code < 400) conn.inputStream else conn.errorStream
                if (stream != null) {
                    // At most 4096 bytes of the body are read, so bytesReceived never exceeds 4096
                    // and a large page does not stretch the test.
                    // read(buf, off, len) in a loop: readNBytes needs API 33.
                    bytesReceived = stream.use { input ->
                        val buf = ByteArray(4096)
                        var n = 0
                        // A single read may return fewer bytes than asked for, so reading goes on
                        // until the buffer is full or end of stream (r < 0) is reached.
                        while (n < buf.size) { val r = input.read(buf, n, buf.size - n); if (r < 0) break; n += r }
                        n
                    }
                }
            } catch (e: Exception) {
                debug("  ↳ Body read error: ${e.javaClass.simpleName}: ${e.message}")
                bytesReceived = 0
            }

            // Taken from start, the moment before submit, so it matches how the timeout branches
            // compute elapsed.
            val totalMs = System.currentTimeMillis() - start
            // Releases the connection before the result is built; connRef still points at it, but
            // the later disconnect calls happen only on the failure paths.
            conn.disconnect()
            debug("  ↳ Готово: HTTP $code, ${bytesReceived}B, total=${totalMs}ms")

            // The TLS fields stay null and tlsMs stays -1 whenever the reflection and fallback
            // both fail, so formatResult simply omits them.
            HttpTestResult(
                name = label,
                success = code in 200..499,
                dnsMs = dnsMs,
                connectMs = connectMs,
                tlsMs = tlsMs,
                ttfbMs = ttfbMs,
                totalMs = totalMs,
                httpCode = code,
                bytesReceived = bytesReceived,
                tlsVersion = tlsVersion,
                tlsCipher = tlsCipher,
                serverIp = serverIp,
                redirectUrl = redirectUrl
            )
        })

        return try {
            // Blocks the calling thread for at most timeoutMs. Because this limit also covers DNS
            // and the body read, a slow stage can cut off a request whose own socket timeouts had
            // not yet fired.
            future.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            // Interrupting alone does not unblock a socket read, so the connection is also
            // disconnected below to close its socket.
            future.cancel(true)
            // connRef is still null if the timeout hit during DNS, before a connection existed;
            // the safe call then does nothing.
            try { connRef[0]?.disconnect() } catch (_: Exception) {}
            val elapsed = System.currentTimeMillis() - start
            debug("  ↳ ⚠ ЖЁСТКИЙ ТАЙМАУТ ${timeoutMs}ms! Соединение принудительно разорвано.")
            debug("  ↳ Вероятно DPI блокировка: TLS handshake завис (ТСПУ/РКН сбрасывает или не отвечает)")
            // The timeout result carries only the label, elapsed time and error text; every timing
            // field keeps its -1 default.
            HttpTestResult(name = label, success = false, totalMs = elapsed, error = "HARD TIMEOUT >${timeoutMs}ms (DPI?)")
        } catch (e: Exception) {
            try { connRef[0]?.disconnect() } catch (_: Exception) {}
            val elapsed = System.currentTimeMillis() - start
            // Reached for ExecutionException from the task, such as a refused connect or an SSL
            // error; the innermost cause names the failure. The message is cut to 80 characters to
            // keep the report line short.
            val cause = unwrapException(e)
            debug("  ↳ ✗ Ошибка: ${cause.javaClass.simpleName}: ${cause.message} (${elapsed}ms)")
            HttpTestResult(name = label, success = false, totalMs = elapsed,
                error = "${cause.javaClass.simpleName}: ${cause.message?.take(80)}")
        }
    }

    // ═══════════════════════════════════════════════════
    // SOCKS5 PROXY TEST
    // ═══════════════════════════════════════════════════

    /**
     * Probes a few URLs through sing-box's mixed inbound. Each probe runs on the executor and is
     * cut off after a hard timeout, with its connection disconnected from this thread.
     */
    private fun testSocks5Proxy() {
        section("SOCKS5 PROXY (127.0.0.1:2080)")
        debug("── Тест SOCKS5 прокси ──")
        // Unlike testHttpSites, no open-port check is made first; a closed proxy shows up as a
        // per-target error.
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 2080))
        val targets = listOf(
            "https://www.gstatic.com/generate_204" to "gstatic 204",
            "https://www.google.com" to "Google",
            "https://www.youtube.com" to "YouTube"
        )
        for ((url, name) in targets) {
            val start = System.currentTimeMillis()
            val connections = arrayOfNulls<HttpURLConnection>(1)
            // The task gets 4000ms connect and 4000ms read limits and the holder array; the outer
            // wait is only 6000ms, so a slow connect followed by a slow read can still hit the
            // hard timeout.
            val future = executor.submit(Socks5ProbeTask(url, this, proxy, connections, 4000, 4000, name))
            try {
                // The task yields an Int HTTP status, judged against 200..499 below.
                val code = future.get(SOCKS5_HARD_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                val elapsed = System.currentTimeMillis() - start
                // As in testHttpUrlHard, any status below 500 counts as reachable.
                val ok = code in 200..499
                line("  ${if (ok) "✓" else "✗"} %-20s HTTP $code (${elapsed}ms)".format(name))
                results.add(DiagResult("SOCKS5", name, ok, "HTTP $code", elapsed))
            } catch (e: TimeoutException) {
                future.cancel(true)
                // The holder may still be empty if the timeout came before the connection object
                // was created.
                try { connections[0]?.disconnect() } catch (_: Exception) {}
                val elapsed = System.currentTimeMillis() - start
                line("  ✗ %-20s HARD TIMEOUT >${SOCKS5_HARD_TIMEOUT_MS}ms".format(name))
                debug("SOCKS5 TIMEOUT: $name (${elapsed}ms)")
                results.add(DiagResult("SOCKS5", name, false, "TIMEOUT", elapsed))
            } catch (e: Exception) {
                try { connections[0]?.disconnect() } catch (_: Exception) {}
                val elapsed = System.currentTimeMillis() - start
                // A refused connection to the local port surfaces here wrapped in
                // ExecutionException.
                val cause = unwrapException(e)
                line("  ✗ %-20s ${cause.javaClass.simpleName}: ${cause.message?.take(60)} (${elapsed}ms)".format(name))
                debug("SOCKS5 ERROR: $name → ${cause.javaClass.simpleName}: ${cause.message}")
                results.add(DiagResult("SOCKS5", name, false, cause.message ?: cause.javaClass.simpleName, elapsed))
            }
        }
        line("")
    }

    // ═══════════════════════════════════════════════════
    // SPEED TEST
    // ═══════════════════════════════════════════════════

    private fun testDownloadSpeed() {
        section("SPEED TEST (через SOCKS5 прокси = VPN туннель)")
        debug("── Тест скорости загрузки через SOCKS5 прокси ──")
        debug("⚠ Приложение исключено из VPN — тестируем через SOCKS5 прокси для реальной скорости")
        val testUrls = listOf(
            "https://speed.cloudflare.com/__down?bytes=1048576" to "Cloudflare 1MB",
            "https://speed.cloudflare.com/__down?bytes=102400" to "Cloudflare 100KB",
            "https://www.google.com" to "Google homepage"
        )

        // Same 2 s open-port check as in testHttpSites, repeated because the proxy can change
        // state between the two steps.
        val socksOpen = try {
            Socket().use { it.connect(InetSocketAddress("127.0.0.1", 2080), 2000) }
            true
        } catch (e: Exception) { false }

        if (!socksOpen) {
            line("  ⚠ SOCKS5 прокси недоступен — тест скорости невозможен")
            debug("⚠ SOCKS5 proxy closed — speed test skipped")
            line("")
            return
        }

        // Every download below goes through this local SOCKS proxy; there is no direct-path speed
        // figure.
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 2080))

        for ((url, name) in testUrls) {
            debug("Speed: загрузка $name ($url) через SOCKS5 ...")
            val start = System.currentTimeMillis()
            val conn = arrayOfNulls<HttpURLConnection>(1)
            // Downloads the whole body through the proxy and returns the status code together with
            // the number of bytes read.
            val future = executor.submit(Callable {
                val c = URL(url).openConnection(proxy) as HttpURLConnection
                conn[0] = c
                c.connectTimeout = 10_000
                c.readTimeout = 10_000
                c.setRequestProperty("User-Agent", "Mozilla/5.0 (AldeFen-Speed)")
                c.connect()
                val code = c.responseCode
                debug("  ↳ HTTP $code, начинаю чтение данных...")
                var bytesTotal = 0
                // Only 2xx bodies are read; any other status returns 0 bytes, and the speed then
                // computes as 0.
                if (code in 200..299) {
                    val buf = ByteArray(8192)
                    c.inputStream.use { input ->
                        while (true) {
                            // Each read adds up to 8192 bytes; the loop ends only at end of stream
                            // or when the 10 s readTimeout throws.
                            val n = input.read(buf)
                            if (n < 0) break
                            bytesTotal += n
                        }
                    }
                }
                c.disconnect()
                Pair(code, bytesTotal)
            })

            try {
                // The 12 s wait caps the whole download, even though connect and read each allow
                // 10 s on their own.
                val (code, bytes) = future.get(12, TimeUnit.SECONDS)
                val elapsed = System.currentTimeMillis() - start
                // Integer KB/s from bytes over milliseconds, e.g. 1048576 B in 2000 ms gives
                // 1048576*1000/2000/1024 = 512 KB/s. An elapsed of 0 gives 0 rather than dividing
                // by zero.
                val speed = if (elapsed > 0) bytes.toLong() * 1000 / elapsed / 1024 else 0L
                // Bits per second divided by a million, with Long division first: 1048576 B in
                // 2000 ms gives 1048576*8000/2000 = 4194304, so 4.19 Mbps.
                val speedMbps = if (elapsed > 0) (bytes.toLong() * 8_000 / elapsed) / 1_000_000.0 else 0.0
                line("  %-20s HTTP $code  ${bytes}B in ${elapsed}ms = ${speed}KB/s (%.2fMbps)".format(name, speedMbps))
                debug("Speed OK: $name → ${bytes}B in ${elapsed}ms = ${speed}KB/s (%.2fMbps)".format(speedMbps))
                // Success depends only on a 2xx status, not on the byte count; speedMbps is passed
                // as an extra value in the row.
                results.add(DiagResult("Speed", name, code in 200..299, "HTTP $code, ${speed}KB/s", elapsed, speedMbps))
            } catch (e: TimeoutException) {
                // Cancel interrupts the worker, and the disconnect closes the socket it may be
                // blocked reading.
                future.cancel(true)
                try { conn[0]?.disconnect() } catch (_: Exception) {}
                val elapsed = System.currentTimeMillis() - start
                line("  %-20s TIMEOUT >12s".format(name))
                debug("Speed TIMEOUT: $name (${elapsed}ms)")
                results.add(DiagResult("Speed", name, false, "TIMEOUT", elapsed))
            } catch (e: Exception) {
                try { conn[0]?.disconnect() } catch (_: Exception) {}
                val elapsed = System.currentTimeMillis() - start
                val cause = unwrapException(e)
                line("  %-20s ERROR: ${cause.javaClass.simpleName}: ${cause.message?.take(60)} (${elapsed}ms)".format(name))
                debug("Speed ERROR: $name → ${cause.javaClass.simpleName}: ${cause.message} (${elapsed}ms)")
                results.add(DiagResult("Speed", name, false, cause.message ?: cause.javaClass.simpleName, elapsed))
            }
        }
        line("")
    }

    // ═══════════════════════════════════════════════════
    // CLASH API (sing-box)
    // ═══════════════════════════════════════════════════

    private fun testClashApi() {
        section("CLASH API (127.0.0.1:9090)")
        debug("── Тест Clash API ──")
        val endpoints = listOf(
            "http://127.0.0.1:9090/version" to "version",
            "http://127.0.0.1:9090/proxies" to "proxies",
            "http://127.0.0.1:9090/connections" to "connections"
        )

        for ((url, name) in endpoints) {
            debug("Clash API: GET /$name ...")
            try {
                val future = executor.submit(Callable {
                    val conn = URL(url).openConnection() as HttpURLConnection
                    // Every Clash API request carries the bearer secret from ConfigManager;
                    // without it the endpoints reply with an error status.
                    conn.setRequestProperty("Authorization", "Bearer ${ConfigManager.CLASH_API_SECRET}")
                    conn.connectTimeout = 2000
                    conn.readTimeout = 2000
                    conn.connect()
                    val code = conn.responseCode
                    val body = try {
                        // A non-2xx status makes inputStream throw, so the body falls back to an
                        // empty string while the code is still reported.
                        conn.inputStream.bufferedReader().readText().take(500)
                    } catch (_: Exception) { "" }
                    conn.disconnect()
                    Pair(code, body)
                })
                // The 4 s wait sits above the 2 s connect and 2 s read limits. The body is kept to
                // 500 characters, with 200 shown in the report and 100 in the log.
                val (code, body) = future.get(4, TimeUnit.SECONDS)
                line("  ✓ /$name → HTTP $code")
                line("    ${body.take(200)}")
                debug("Clash API /$name → HTTP $code: ${body.take(100)}")
            } catch (e: TimeoutException) {
                line("  ✗ /$name → TIMEOUT")
                debug("Clash API /$name → TIMEOUT")
            } catch (e: Exception) {
                val cause = unwrapException(e)
                line("  ✗ /$name → ${cause.javaClass.simpleName}: ${cause.message?.take(80)}")
                debug("Clash API /$name → ${cause.javaClass.simpleName}: ${cause.message}")
            }
        }

        // Тестируем задержку outbound vless-reality через Clash API
        debug("Clash API: proxy delay test ...")
        try {
            val future = executor.submit(Callable {
                // Asks the local API to measure the vless-reality outbound against the given URL
                // with a 5000ms limit. readTimeout 7000 leaves room for that measurement, and the
                // 10 s wait below covers both.
                val conn = URL("http://127.0.0.1:9090/proxies/vless-reality/delay?timeout=5000&url=https://www.gstatic.com/generate_204")
                    .openConnection() as HttpURLConnection
                conn.setRequestProperty("Authorization", "Bearer ${ConfigManager.CLASH_API_SECRET}")
                conn.connectTimeout = 3000
                conn.readTimeout = 7000
                conn.connect()
                val code = conn.responseCode
                // For an error status the body is read from errorStream instead, so the API's
                // error text is still shown; an empty string is used if that fails too.
                val body = try { conn.inputStream.bufferedReader().readText() }
                catch (_: Exception) { try { conn.errorStream?.bufferedReader()?.readText() ?: "" } catch (_: Exception) { "" } }
                conn.disconnect()
                "$code: $body"
            })
            // The result is the raw "code: body" text, printed as is without JSON parsing.
            val delay = future.get(10, TimeUnit.SECONDS)
            line("  Delay test:  $delay")
            debug("Clash API delay test: $delay")
        } catch (e: TimeoutException) {
            line("  Delay test:  TIMEOUT")
            debug("Clash API delay test: TIMEOUT")
        } catch (e: Exception) {
            val cause = unwrapException(e)
            line("  Delay test:  ERROR: ${cause.message}")
            debug("Clash API delay test ERROR: ${cause.javaClass.simpleName}: ${cause.message}")
        }
        line("")
    }

    // ═══════════════════════════════════════════════════
    // SING-BOX CONFIG DUMP
    // ═══════════════════════════════════════════════════

    private fun dumpSingboxConfig() {
        section("SING-BOX CONFIG (singbox-android.json)")
        debug("── Дамп конфигурации sing-box ──")
        val file = runtimeConfigFile()
        // Checks the newest runtime config first; the original config is consulted only when no
        // runtime file exists.
        if (file.exists()) {
            try {
                val text = file.readText()
                // Parsing and printing with an indent of 2 rewrites the file as indented JSON. The
                // whole file goes into the report with no length limit.
                val json = JSONObject(text)
                val pretty = json.toString(2)
                line(pretty)
                debug("Config: ${text.length} bytes, parsed OK")
            } catch (e: Exception) {
                line("ERROR reading config: ${e.message}")
                debug("Config parse error: ${e.message}")
                // Попытка прочитать как raw текст
                try {
                    // When the JSON does not parse, the first 2000 characters are shown as raw
                    // text instead.
                    val lines = file.readText().take(2000)
                    line(lines)
                } catch (_: Exception) {}
            }
        } else {
            line("  File not found")
            debug("singbox-android.json not found!")
            // Показываем оригинальный конфиг
            val origFile = File(context.filesDir, "config/singbox-config.json")
            if (origFile.exists()) {
                line("\n  Original config exists (${origFile.length()} bytes)")
                debug("Original config: ${origFile.length()} bytes")
                try {
                    val json = JSONObject(origFile.readText())
                    // take cuts the indented text, so the excerpt can end in the middle of a JSON
                    // value.
                    line(json.toString(2).take(1500))
                } catch (_: Exception) {}
            }
        }
        line("")
    }

    // ═══════════════════════════════════════════════════
    // FULL LOG DUMP
    // ═══════════════════════════════════════════════════

    private fun dumpAllLogs() {
        // Reads a single snapshot of the repository's entries; the section title and the lines
        // below both use it.
        val entries = LogsRepository.entries.value
        section("APPLICATION LOGS (last ${entries.size} entries)")

        if (entries.isEmpty()) {
            line("  (empty)")
        } else {
            for (entry in entries) {
                // Each entry is printed as its level name in brackets followed by its text.
                line("[${entry.level.name}] ${entry.text}")
            }
        }
        line("")
    }

    // ═══════════════════════════════════════════════════
    // HELPERS
    // ═══════════════════════════════════════════════════

    private fun unwrapException(e: Exception): Throwable {
        // Follows the cause chain down to the deepest Throwable; for example an ExecutionException
        // wrapping a SocketTimeoutException returns the SocketTimeoutException.
        var cause: Throwable = e
        // The identity check stops at an exception that names itself as its own cause.
        while (cause.cause != null && cause.cause !== cause) {
            cause = cause.cause!!
        }
        return cause
    }

    /**
     * Top-level banner between double lines of 70 characters; used only for the report's opening
     * and closing titles.
     */
    private fun header(text: String) {
        sb.appendLine("═".repeat(70))
        sb.appendLine("  $text")
        sb.appendLine("═".repeat(70))
    }

    /**
     * Step title between single lines of 70 characters, one for each diagnostic step.
     */
    private fun section(text: String) {
        sb.appendLine("─".repeat(70))
        sb.appendLine("  $text")
        sb.appendLine("─".repeat(70))
    }

    private fun line(text: String) {
        sb.appendLine(text)
    }

    /** The runtime config patchConfigForAndroid wrote last (singbox-android-<time>.json). */
    private fun runtimeConfigFile(): File =
        File(context.filesDir, "config").listFiles { f -> f.name.startsWith("singbox-android-") && f.name.endsWith(".json") }
            ?.maxByOrNull { it.name } ?: File(context.filesDir, "config/singbox-android.json")

    /**
     * Writes the given report text to the app's cache directory and returns the file. The name
     * carries a timestamp to the second, so two exports in the same second overwrite each other.
     */
    fun exportToFile(report: String): File {
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // The cache directory keeps the file private to the app and lets the system delete it when
        // storage runs low.
        val file = File(context.cacheDir, "aldefen-diag-$timestamp.txt")
        file.writeText(report)
        return file
    }

    companion object {
        /** The whole SOCKS5 probe, connect and read included, is cut off after this. */
        private const val SOCKS5_HARD_TIMEOUT_MS = 6_000L

        /**
         * One GET of [url] through [proxy]; returns the HTTP status. The connection is put into
         * [connections] first, so a caller that gives up can disconnect it.
         */
        fun probe(
            url: String,
            manager: DiagnosticManager,
            proxy: Proxy?,
            connections: Array<HttpURLConnection?>,
            connectTimeoutMs: Long,
            readTimeoutMs: Long,
            label: String
        ): Int {
            manager.debug("SOCKS5: $label ($url) ...")
            // With a null proxy the request goes out directly instead of through SOCKS.
            val conn = (if (proxy != null) URL(url).openConnection(proxy) else URL(url).openConnection()) as HttpURLConnection
            // The connection is stored before any network I/O, so a caller that times out can
            // reach it through the array.
            connections[0] = conn
            // The timeouts arrive as Long and are narrowed to Int, which is what HttpURLConnection
            // takes.
            conn.connectTimeout = connectTimeoutMs.toInt()
            conn.readTimeout = readTimeoutMs.toInt()
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14; AldeFen-Diag)")
            // responseCode sends the request and waits for the status; finally disconnects whether
            // it returns or throws, so the exception still reaches the caller.
            try {
                val code = conn.responseCode
                manager.debug("SOCKS5: $label → HTTP $code")
                return code
            } finally {
                conn.disconnect()
            }
        }
    }
}
