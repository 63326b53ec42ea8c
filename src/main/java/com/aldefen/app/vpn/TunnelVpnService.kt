/*
 * Runs the VPN as an Android VpnService that builds a TUN interface and hands its descriptor to
 * two native child processes, sing-box and then tun2socks. onStartCommand launches a coroutine
 * that goes through startVpnWithRetry into startVpn, which sets app and address filters and
 * routes, establishes the TUN, patches the config and forks both binaries. stopVpn is reached from
 * the stop action, from onRevoke, from exhausted retries and from the account guard. It kills the
 * children before closing descriptors and then stops the service. While connected, coroutines
 * refresh a live notification and poll account status, all sharing the PID, descriptor and job
 * fields and the static isRunning flag.
 */
package com.aldefen.app.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.IpPrefix
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import com.aldefen.app.R
import com.aldefen.app.core.AccountStatus
import com.aldefen.app.core.ConfigManager
import com.aldefen.app.core.ExclusionMode
import com.aldefen.app.core.ExclusionsRepository
import com.aldefen.app.core.LogsRepository
import com.aldefen.app.core.NativeHelper
import com.aldefen.app.core.SingBoxMonitor
import com.aldefen.app.ui.MainActivity
import java.io.File
import java.io.FileInputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * VpnService с нативным spawn:
 *  1) establish() → TUN fd
 *  2) forkExecSingBox(sbBin, config, tunFd) → sing-box PID + logPipeFd
 *  3) forkExecTun2socks(t2sBin, tunFd, socksPort) → tun2socks PID + logPipeFd
 *  4) Стримим оба лог-pipe в LogsRepository
 */
class TunnelVpnService : VpnService() {

    /**
     * Created on first use, after the service has its Context; account fetches and clearing the
     * cached config go through this one instance.
     */
    private val configManager by lazy { ConfigManager(this) }

    /**
     * The SupervisorJob keeps a failing child, such as a log reader or a guard loop, from
     * cancelling its siblings; the whole scope is cancelled only in onDestroy.
     */
    internal val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Holds the running start sequence so that a later START or STOP can cancel it.
     */
    private var retryJob: Job? = null
    /**
     * Owns the TUN descriptor returned by establish(); its int fd is passed to both child
     * processes, and it is closed only by cleanupProcesses, stopVpn or onDestroy.
     */
    private var tunPfd: ParcelFileDescriptor? = null
    var singBoxLogPfd: ParcelFileDescriptor? = null
        private set
    var t2sLogPfd: ParcelFileDescriptor? = null
        private set
    /**
     * -1 means no process is recorded; every kill path checks for a value above zero first.
     */
    var singBoxPid: Int = -1
        internal set
    var tun2socksPid: Int = -1
        internal set
    /**
     * Set from elapsedRealtime when the connection comes up, and used as the base of the
     * notification chronometer.
     */
    private var connectTime = 0L

    override fun onCreate() {
        super.onCreate()
        // The channel has to exist before startVpn calls startForeground with a notification on
        // CHANNEL_ID.
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        LogsRepository.addDebug("onStartCommand action=${intent?.action}")
        when (intent?.action) {
            ACTION_START -> {
                // Cancelling first makes the previous start sequence stop at its next suspension
                // point instead of running alongside the new one over the same fields.
                retryJob?.cancel()
                LogsRepository.addDebug("Старая retryJob отменена, запуск новой")
                retryJob = scope.launch { onStartCommandStart() }
            }
            ACTION_STOP  -> {
                LogsRepository.addDebug("ACTION_STOP: отменяем retryJob, stopVpn()")
                retryJob?.cancel()
                retryJob = null
                // The stop runs as its own child of scope, not under retryJob, so cancelling
                // retryJob cannot cancel the stop itself.
                scope.launch { onStartCommandStop() }
            }
        }
        // With START_STICKY the system may restart the service with a null intent; a null action
        // matches neither branch, so such a restart does nothing until a new START arrives.
        return START_STICKY
    }

    /**
     * Makes up to three attempts with 3 s between them. For example, if attempt 1 fails,
     * cleanupProcesses runs, then after 3 s attempt 2 starts; if attempt 3 also fails, stopVpn
     * does the final teardown and stops the service.
     */
    private suspend fun startVpnWithRetry() {
        val maxRetries = 3
        val retryDelayMs = 3_000L

        for (attempt in 1..maxRetries) {
            if (attempt > 1) {
                LogsRepository.addLine("⟳ Попытка $attempt/$maxRetries через ${retryDelayMs / 1000} сек…")
                delay(retryDelayMs)
            }

            LogsRepository.addDebug("startVpnWithRetry: попытка $attempt/$maxRetries")
            val ok = startVpn()
            if (ok) {
                LogsRepository.addDebug("startVpnWithRetry: успех на попытке $attempt")
                return
            }
            LogsRepository.addDebug("startVpnWithRetry: неудача на попытке $attempt, cleanup")
            // Cleanup runs only between attempts, because after the last failure stopVpn releases
            // everything; startVpn also calls cleanupProcesses itself before building a new
            // interface.
            if (attempt < maxRetries) {
                cleanupProcesses()
            }
        }

        LogsRepository.addError("ОШИБКА: не удалось подключиться после $maxRetries попыток")
        stopVpn()
    }

    /**
     * Убивает процессы и закрывает дескрипторы.
     */
    private suspend fun cleanupProcesses() {
        LogsRepository.addDebug("cleanupProcesses: sbPid=$singBoxPid t2sPid=$tun2socksPid tunFd=${tunPfd?.fd}")
        // A kill is sent only when a PID was recorded and the JNI helper is loaded; otherwise the
        // PID is just forgotten below.
        if (singBoxPid > 0 && NativeHelper.isAvailable()) {
            LogsRepository.addDebug("killing sing-box PID=$singBoxPid")
            withContext(Dispatchers.IO) { killSingBox() }
            LogsRepository.addDebug("sing-box killed")
        }
        if (tun2socksPid > 0 && NativeHelper.isAvailable()) {
            LogsRepository.addDebug("killing tun2socks PID=$tun2socksPid")
            withContext(Dispatchers.IO) { killTun2socks() }
            LogsRepository.addDebug("tun2socks killed")
        }
        // PIDs are reset even when no kill was sent, so a later stop never targets a stale PID.
        singBoxPid = -1
        tun2socksPid = -1
        // Each close sits in its own try so that one failure still lets the later descriptors
        // close; setting the fields to null keeps stopVpn and onDestroy from closing them again.
        try { singBoxLogPfd?.close() } catch (_: Exception) {}
        singBoxLogPfd = null
        try { t2sLogPfd?.close() } catch (_: Exception) {}
        t2sLogPfd = null
        try { tunPfd?.close() } catch (_: Exception) {}
        tunPfd = null
        LogsRepository.addDebug("cleanupProcesses: ждём 800ms для освобождения портов")
        // Gives the killed processes time to release their ports before the next launch binds
        // them; every startVpn call pays this wait, including the first.
        delay(800)
        LogsRepository.addDebug("cleanupProcesses: завершено")
    }

    /**
     * Returns true only after both children were forked and sing-box is still alive 3 s later; any
     * false return leaves whatever was already created for the next cleanupProcesses or stopVpn to
     * release.
     */
    private suspend fun startVpn(): Boolean {
        return try {
            val t0Total = System.currentTimeMillis()
            LogsRepository.addDebug("startVpn: начало")
            // Убиваем старые процессы и закрываем pfd
            cleanupProcesses()
            LogsRepository.addDebug("startVpn: cleanup done, +${System.currentTimeMillis()-t0Total}ms")
            LogsRepository.addSeparator("Запуск VPN")
            // Goes foreground before the slow steps so the service is kept alive while connecting;
            // showConnectedNotification later replaces this notification under the same ID.
            startForeground(NOTIFICATION_ID, buildNotification("Подключение..."))

            LogsRepository.addDebug("startVpn: DNS resolve CDN_HOST=$CDN_HOST, +${System.currentTimeMillis()-t0Total}ms")
            // Collects the addresses that must stay outside the TUN, so connections to the servers
            // go over the physical network instead of back into the tunnel.
            val bypassIps = mutableSetOf<String>()
            bypassIps.addAll(VPN_SERVER_IPS)
            // Primary server из конфига
            val primaryServerIp = ConfigManager(this).getVlessServerIp()
            primaryServerIp?.let { bypassIps.add(it) }
            try {
                // Only IPv4 results are kept; a lookup failure is logged and the start continues
                // without those addresses.
                for (addr in InetAddress.getAllByName(CDN_HOST)) {
                    if (addr is Inet4Address) addr.hostAddress?.let { bypassIps.add(it) }
                }
            } catch (e: Exception) {
                LogsRepository.addLine("CDN resolve: ${e.message}")
            }

            LogsRepository.addDebug("startVpn: excludeIps=$bypassIps, +${System.currentTimeMillis()-t0Total}ms")
            LogsRepository.addDebug("startVpn: building VPN interface, +${System.currentTimeMillis()-t0Total}ms")
            // The TUN gets a /30 IPv4 and a /126 IPv6 address with one DNS server of each family,
            // and an MTU of 1500.
            val builder = Builder()
                .setSession("Aloe")
                .addAddress("172.19.0.1", 30)
                .addDnsServer("1.1.1.1")
                .addAddress("fd66:6f6c:656f::1", 126)
                .addDnsServer("2606:4700:4700::1111")
                .setMtu(1500)

            val exclusions = ExclusionsRepository(this)

            // ── Фильтрация приложений ─────────────────────────────────────
            val appMode = exclusions.appMode.value
            val selectedApps = exclusions.selectedApps.value
            LogsRepository.addDebug("startVpn: appMode=$appMode selectedApps=${selectedApps.size}: $selectedApps")

            when (appMode) {
                // In BLACKLIST mode the app's own package is disallowed too, which keeps its own
                // traffic off the TUN; each package has its own try because
                // addDisallowedApplication throws for a package that is not installed.
                ExclusionMode.BLACKLIST -> {
                    try { builder.addDisallowedApplication(packageName) } catch (_: Exception) {}
                    selectedApps.forEach { pkg ->
                        try {
                            builder.addDisallowedApplication(pkg)
                            LogsRepository.addDebug("startVpn: disallow $pkg")
                        } catch (e: Exception) {
                            LogsRepository.addDebug("startVpn: disallow $pkg failed: ${e.message}")
                        }
                    }
                }
                ExclusionMode.WHITELIST -> {
                    // VpnService.Builder refuses to mix allowed and disallowed apps, so the own
                    // package is disallowed only when the allow list is empty; with a non-empty
                    // list the app itself stays outside the tunnel unless it was selected.
                    if (selectedApps.isEmpty()) {
                        LogsRepository.addDebug("startVpn: WHITELIST but no apps selected, falling back to no filter")
                        try { builder.addDisallowedApplication(packageName) } catch (_: Exception) {}
                    } else {
                        selectedApps.forEach { pkg ->
                            try {
                                builder.addAllowedApplication(pkg)
                                LogsRepository.addDebug("startVpn: allow $pkg")
                            } catch (e: Exception) {
                                LogsRepository.addDebug("startVpn: allow $pkg failed: ${e.message}")
                            }
                        }
                    }
                }
                else -> { /* не фильтруем */ }
            }

            // ── Фильтрация направлений (целевых IP) ───────────────────────
            val addrMode = exclusions.addrMode.value
            val selectedAddrs = exclusions.selectedAddresses.value
            // Holds the IPv4 addresses resolved from selectedAddrs in either mode; hosts that fail
            // to resolve are dropped with a debug line.
            val extraExcludeIps = mutableSetOf<String>()
            LogsRepository.addDebug("startVpn: addrMode=$addrMode addresses=${selectedAddrs.size}: $selectedAddrs")

            // Резолвим hostname в IPv4
            for (host in selectedAddrs) {
                try {
                    val ips = InetAddress.getAllByName(host)
                    for (a in ips) {
                        if (a is Inet4Address) {
                            a.hostAddress?.let {
                                extraExcludeIps.add(it)
                                LogsRepository.addDebug("startVpn: resolved $host -> $it")
                            }
                        }
                    }
                } catch (e: Exception) {
                    LogsRepository.addDebug("startVpn: resolve addr $host failed: ${e.message}")
                }
            }

            when (addrMode) {
                ExclusionMode.BLACKLIST -> {
                    // Эти адреса исключаем из TUN (идут напрямую)
                    bypassIps.addAll(extraExcludeIps)
                    // Merged addresses go through the same applyRoutes path as the server
                    // addresses; below API 33 that path lets only one address bypass the TUN.
                    applyRoutes(builder, bypassIps, primaryServerIp)
                }
                ExclusionMode.WHITELIST -> {
                    // If every selected host failed to resolve, the set is empty and the whitelist
                    // falls back to routing everything, the same as when nothing was selected.
                    if (extraExcludeIps.isEmpty()) {
                        // Ничего не указано — отправляем всё
                        applyRoutes(builder, bypassIps, primaryServerIp)
                    } else {
                        // В TUN маршрутизируем только указанные хосты
                        for (ip in extraExcludeIps) {
                            if (ip in bypassIps) continue // адреса серверов не трогаем
                            // Only these /32 routes are added and there is no default route, so
                            // all other IPv4 traffic and all IPv6 traffic stay outside the TUN.
                            try {
                                builder.addRoute(ip, 32)
                                LogsRepository.addDebug("startVpn: whitelist route $ip/32")
                            } catch (e: Exception) {
                                LogsRepository.addDebug("startVpn: addRoute $ip failed: ${e.message}")
                            }
                        }
                    }
                }
                else -> {}
            }

            val pfd = builder.establish()
                ?: run { LogsRepository.addLine("ОШИБКА: establish() = null (нет разрешения VPN)"); return false }
            // From here on tunPfd owns the descriptor, and any later return of false leaves it
            // open until the next cleanup closes it.
            tunPfd = pfd
            val tunFd = pfd.fd
            LogsRepository.addDebug("startVpn: TUN fd=$tunFd, +${System.currentTimeMillis()-t0Total}ms")

            LogsRepository.addDebug("startVpn: patching config, +${System.currentTimeMillis()-t0Total}ms")
            val patchManager = ConfigManager(this)
            // The config is patched only after establish() succeeds; a patch failure ends this
            // attempt with the TUN still open.
            val configJson = try {
                patchManager.patchConfigForAndroid()
            } catch (e: Exception) {
                LogsRepository.addLine("ОШИБКА патча конфига: ${e.message}")
                return false
            }
            LogsRepository.addDebug("startVpn: config=$configJson, +${System.currentTimeMillis()-t0Total}ms")

            LogsRepository.addDebug("startVpn: locating binaries, +${System.currentTimeMillis()-t0Total}ms")
            // Both binaries are looked up by path under the app's native library directory; the
            // existence and size lines are only diagnostics.
            val nativeLibDir  = applicationInfo.nativeLibraryDir
            val sbBin         = "$nativeLibDir/libsingbox.so"
            val t2sBin        = "$nativeLibDir/libtun2socks.so"
            LogsRepository.addDebug("startVpn: singBox exists=${java.io.File(sbBin).exists()} ${java.io.File(sbBin).length()/1024}KB")
            LogsRepository.addDebug("startVpn: tun2socks exists=${java.io.File(t2sBin).exists()} ${java.io.File(t2sBin).length()/1024}KB")

            // Without the JNI helper no child can be forked; returning false hands control back to
            // startVpnWithRetry.
            if (!NativeHelper.isAvailable()) {
                LogsRepository.addLine("ОШИБКА: JNI libnative-helper.so не загружена!")
                return false
            }

            // ── СНАЧАЛА запускаем sing-box ────────────────────────────────────
            // sing-box запускаем ДО tun2socks, чтобы SOCKS-порт уже был открыт.
            LogsRepository.addDebug("startVpn: launching sing-box, +${System.currentTimeMillis()-t0Total}ms")
            // A negative result means the fork failed; otherwise the value packs a PID and a pipe
            // descriptor.
            val sbPacked = NativeHelper.forkExecSingBox(sbBin, configJson, tunFd)
            LogsRepository.addDebug("startVpn: forkExecSingBox returned $sbPacked, +${System.currentTimeMillis()-t0Total}ms")
            if (sbPacked < 0L) {
                LogsRepository.addLine("ОШИБКА: forkExecSingBox вернул $sbPacked"); return false
            }
            // Старшие 32 бита — PID, младшие — fd лог-pipe
            val sbPid   = (sbPacked ushr 32).toInt()
            val sbLogFd = (sbPacked and 0xFFFFFFFFL).toInt()
            // The PID is stored at once, so if a later step fails, cleanupProcesses or stopVpn can
            // kill this process.
            singBoxPid = sbPid
            LogsRepository.addLine("sing-box PID=$sbPid")
            LogsRepository.addDebug("startVpn: sbLogFd=$sbLogFd, +${System.currentTimeMillis()-t0Total}ms")
            singBoxLogPfd = ParcelFileDescriptor.fromFd(sbLogFd)
            // The reader runs as a separate child of scope, so startVpn goes on while the log
            // output is streamed.
            scope.launch { readSingBoxLog() }

            // Ждём инициализацию sing-box
            LogsRepository.addDebug("startVpn: waiting 600ms for sing-box init, +${System.currentTimeMillis()-t0Total}ms")
            // A fixed wait rather than a readiness check: tun2socks is started after 600 ms
            // whether or not the SOCKS port is open yet.
            delay(600)
            LogsRepository.addDebug("startVpn: sing-box init wait done, +${System.currentTimeMillis()-t0Total}ms")

            // ── ПОТОМ запускаем tun2socks ─────────────────────────────────────
            LogsRepository.addDebug("startVpn: launching tun2socks, +${System.currentTimeMillis()-t0Total}ms")
            // The port is read from the same ConfigManager instance that produced configJson.
            val socksPort = patchManager.socks5Port
            // tun2socks is given the same TUN descriptor that sing-box received.
            val t2sPacked = NativeHelper.forkExecTun2socks(t2sBin, tunFd, socksPort)
            LogsRepository.addDebug("startVpn: forkExecTun2socks returned $t2sPacked, +${System.currentTimeMillis()-t0Total}ms")
            if (t2sPacked < 0L) {
                LogsRepository.addLine("ОШИБКА: forkExecTun2socks вернул $t2sPacked"); return false
            }
            val t2sPid   = (t2sPacked ushr 32).toInt()
            val t2sLogFd = (t2sPacked and 0xFFFFFFFFL).toInt()
            tun2socksPid = t2sPid
            LogsRepository.addLine("tun2socks PID=$t2sPid")
            LogsRepository.addDebug("startVpn: t2sLogFd=$t2sLogFd, +${System.currentTimeMillis()-t0Total}ms")
            t2sLogPfd = ParcelFileDescriptor.fromFd(t2sLogFd)
            scope.launch { readTun2socksLog() }
            // isRunning becomes true only after both forks succeed; the notification and
            // account-guard loops run only while it stays true.
            isRunning = true
            connectTime = SystemClock.elapsedRealtime()
            onStatusChange?.invoke(true)
            showConnectedNotification()
            // The old guard is cancelled first so a repeated start never leaves two guards
            // polling.
            accountGuardJob?.cancel()
            // The guard gets the launching coroutine's scope to test isActive; when it stops the
            // VPN it launches stopVpn on the service's own scope.
            accountGuardJob = scope.launch { accountGuard(this) }
            LogsRepository.addDebug("startVpn: isRunning=true, +${System.currentTimeMillis()-t0Total}ms")

            LogsRepository.addDebug("startVpn: launching exit monitors")
            // Each watcher waits for its process, logs the exit code and stops the VPN if it
            // dies while the service still runs.
            scope.launch { watchSingBoxExit(sbPid) }
            scope.launch { watchTun2socksExit(t2sPid) }
            LogsRepository.addDebug("startVpn: waiting 3s for health check")

            delay(3_000)
            // Only sing-box is checked here; if it has died, the attempt fails, and the tun2socks
            // that may still run is killed by the next cleanupProcesses or by stopVpn.
            if (singBoxPid > 0) {
                val alive = File("/proc/$singBoxPid").exists()
                LogsRepository.addDebug("startVpn: healthCheck singBoxPid=$singBoxPid alive=$alive, +${System.currentTimeMillis()-t0Total}ms")
                if (!alive) {
                    LogsRepository.addLine("sing-box умер в первые 3 сек")
                    isRunning = false
                    onStatusChange?.invoke(false)
                    return false
                }
            }
            LogsRepository.addDebug("startVpn: SUCCESS, total ${System.currentTimeMillis()-t0Total}ms")
            true
        } catch (e: CancellationException) {
            // A stop during the start cancels it: the attempt ends here, with no retry or cleanup
            // racing stopVpn over the descriptors.
            throw e
        } catch (e: Exception) {
            // Any other exception is logged and counts as a failed attempt, so startVpnWithRetry
            // may try again.
            Log.e(TAG, "startVpn error", e)
            LogsRepository.addLine("ОШИБКА startVpn: ${e.javaClass.simpleName}: ${e.message}")
            false
        }
    }

    /**
     * Tears down in a fixed order: clear state and jobs, kill sing-box then tun2socks, wait, close
     * descriptors, then stop the service on the main thread.
     */
    internal suspend fun stopVpn() {
        LogsRepository.addDebug("stopVpn: начало, isRunning=$isRunning sbPid=$singBoxPid t2sPid=$tun2socksPid")
        // Cleared first so the notification and guard loops end at their next check and listeners
        // hear that the VPN is off.
        isRunning = false
        notifUpdateJob?.cancel()
        notifUpdateJob = null
        accountGuardJob?.cancel()
        accountGuardJob = null
        onStatusChange?.invoke(false)

        // PID tun2socks запоминаем до первого await
        val t2sPid = tun2socksPid
        // The PIDs are read and checked before any suspension; while this coroutine is suspended
        // in withContext, another coroutine on scope can write these fields.
        singBoxPid.takeIf { it > 0 && NativeHelper.isAvailable() }?.let {
            LogsRepository.addDebug("stopVpn: killing sing-box PID=$it")
            withContext(Dispatchers.IO) { with(StopVpnKillSbPid(it)) { invoke() } }
            LogsRepository.addDebug("stopVpn: sing-box killed")
        }
        t2sPid.takeIf { it > 0 && NativeHelper.isAvailable() }?.let {
            LogsRepository.addDebug("stopVpn: killing tun2socks PID=$it")
            withContext(Dispatchers.IO) { with(StopVpnKillT2sPid(it)) { invoke() } }
            LogsRepository.addDebug("stopVpn: tun2socks killed")
        }

        // Both PIDs are reset after the kills, so a repeated stopVpn sends no second kill.
        singBoxPid = -1; tun2socksPid = -1

        LogsRepository.addDebug("stopVpn: waiting 300ms for port release")
        // Ждём 300ms — порты освобождаются медленнее чем процесс умирает.
        delay(300)

        // The descriptors are closed only after both kills and the 300 ms wait.
        try { singBoxLogPfd?.close() } catch (_: Exception) {}
        singBoxLogPfd = null
        try { t2sLogPfd?.close() } catch (_: Exception) {}
        t2sLogPfd = null
        try { tunPfd?.close() } catch (_: Exception) {}
        tunPfd = null

        LogsRepository.addLine("─── VPN остановлен ───")
        LogsRepository.addDebug("stopVpn: завершено, вызываем stopSelf()")
        // stopForeground (убирает уведомление) и stopSelf() на Main thread
        withContext(Dispatchers.Main) {
            with(StopVpnStopService(this@TunnelVpnService)) { invoke() }
        }
    }

    /**
     * The UnknownHostException can only come from the split-route path below API 33; on API 33+
     * each per-address failure is caught and logged.
     */
    @Throws(UnknownHostException::class)
    private fun applyRoutes(
        builder: Builder,
        excludeIps: Set<String>,
        primaryServerIp: String? = null,
    ) {
        // API 33+ supports excludeRoute, so default routes for both families go into the TUN and
        // every bypass address is carved out as its own /32.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            builder.addRoute("0.0.0.0", 0)
            builder.addRoute("::", 0)
            for (ip in excludeIps) {
                try {
                    builder.excludeRoute(IpPrefix(InetAddress.getByName(ip), 32))
                } catch (e: Exception) { LogsRepository.addLine("excludeRoute($ip): ${e.message}") }
            }
        } else {
            // excludeRoute недоступен — мимо TUN пускаем только один адрес сервера.
            val vpnServerToWhitelist = primaryServerIp ?: VPN_SERVER_IPS.firstOrNull() ?: "203.0.113.11"
            addSplitRoutesExcluding(builder, vpnServerToWhitelist)
            // IPv6 целиком через TUN
            builder.addRoute("::", 0)
        }
    }

    /* ─── Маршруты (Android < 13) ────────────────────────────────────── */

    /**
     * Покрывает всё IPv4-пространство 32 CIDR-маршрутами через TUN,
     * кроме одного адреса [excludeIp], который идёт через физический интерфейс.
     */
    @Throws(UnknownHostException::class)
    private fun addSplitRoutesExcluding(builder: Builder, excludeIp: String) {
        // Packs the four address bytes big-endian into an Int; "and 0xFF" removes Byte sign
        // extension, and the result is negative when the first octet is 128 or above, which the
        // ushr below handles.
        val ipBytes = InetAddress.getByName(excludeIp).address
        val ip = ((ipBytes[0].toInt() and 0xFF shl 24) or
                  (ipBytes[1].toInt() and 0xFF shl 16) or
                  (ipBytes[2].toInt() and 0xFF shl 8)  or
                  (ipBytes[3].toInt() and 0xFF))
        // Invariant: before step bit, prefix holds the first bit bits of the excluded address with
        // all lower bits zero.
        var prefix = 0
        for (bit in 0..31) {
            val b = (ip ushr (31 - bit)) and 1
            if (b == 0) {
                val routeValue = prefix or (1 shl (31 - bit))
                builder.addRoute(intToIpv4(routeValue), bit + 1)
            } else {
                builder.addRoute(intToIpv4(prefix), bit + 1)
                prefix = prefix or (1 shl (31 - bit))
            }
        }
    }

    /**
     * Unsigned shifts and masks give each octet in 0..255 even for negative Ints.
     */
    private fun intToIpv4(v: Int): String =
        "${(v ushr 24) and 0xFF}.${(v ushr 16) and 0xFF}.${(v ushr 8) and 0xFF}.${v and 0xFF}"

    /**
     * Убиваем дочерние процессы при уничтожении сервиса.
     */
    override fun onDestroy() {
        // Runs on the main thread, so the kills are synchronous calls here rather than coroutine
        // work.
        if (singBoxPid > 0 && com.aldefen.app.core.NativeHelper.isAvailable()) {
            killSingBox()
        }
        if (tun2socksPid > 0 && com.aldefen.app.core.NativeHelper.isAvailable()) {
            killTun2socks()
        }
        try { singBoxLogPfd?.close() } catch (_: Exception) {}
        try { t2sLogPfd?.close()    } catch (_: Exception) {}
        try { tunPfd?.close()       } catch (_: Exception) {}
        // Cancelling the scope ends every coroutine still running on it, including log readers,
        // guard loops and any pending start or stop.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * The system calls onRevoke when the VPN permission is taken away, for example by another VPN
     * app; the stop runs as a coroutine because stopVpn suspends.
     */
    override fun onRevoke() { scope.launch { onRevokeStop() } }

    private fun createNotificationChannel() {
        // Sound, vibration and badge are turned off, so even at default importance the ongoing
        // status updates stay silent.
        val channel = NotificationChannel(CHANNEL_ID, "VPN Status", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "Статус VPN подключения"
            setSound(null, null)
            enableVibration(false)
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
    }

    private fun buildNotification(text: String): Notification {
        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 is shared with the connected notification's open intent;
        // FLAG_UPDATE_CURRENT refreshes the existing PendingIntent, and FLAG_IMMUTABLE meets the
        // mutability flag that API 31+ requires.
        val openPending = PendingIntent.getActivity(
            this, 0, openIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Aloe")
            .setContentText(text)
            .setSmallIcon(R.drawable.app_logo)
            .setContentIntent(openPending)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
        // On API 31+ this shows the foreground notification at once instead of after the system's
        // deferral delay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
        }
        builder.setColorized(true)
        return builder.build()
    }

    private fun showConnectedNotification() {
        // Calling startForeground again with the same ID replaces the "Подключение..."
        // notification with the connected one.
        startForeground(NOTIFICATION_ID, buildConnectedNotification())
        notifUpdateJob?.cancel()
        notifUpdateJob = scope.launch { notificationUpdater(this) }
    }

    private fun updateNotification(text: String) {
        getSystemService(NotificationManager::class.java)!!.notify(NOTIFICATION_ID, buildNotification(text))
    }

    /* ─── Состояние соединения ────────────────────────────────────────── */
    @Volatile
    var lastAccountStatus: AccountStatus? = null
    /**
     * Written and read from IO-thread coroutines in both the notification updater and the account
     * guard, hence volatile.
     */
    @Volatile
    private var lastAccountStatusFetchMs = 0L

    /**
     * At most one of each job runs: each launcher cancels the previous job first, and stopVpn
     * cancels and clears both.
     */
    private var accountGuardJob: Job? = null
    private var notifUpdateJob: Job? = null

    /**
     * Периодически обновляет метрики в уведомлении.
     */
    private fun startNotificationUpdater() {
        notifUpdateJob?.cancel()
        notifUpdateJob = scope.launch {
            while (isRunning) {
                delay(2_000)
                if (!isRunning) break
                getSystemService(NotificationManager::class.java)!!
                    .notify(NOTIFICATION_ID, buildConnectedNotification())
            }
        }
    }

    /**
     * Периодически обновляет статус аккаунта.
     * Как только usedBytes >= maxBytes — отключаемся сами, причину пишем
     * в LogsRepository.
     */
    private fun startAccountGuard() {
        accountGuardJob?.cancel()
        accountGuardJob = scope.launch {
            while (isRunning) {
                refreshLatestAccountStatus(force = true)
                val status = lastAccountStatus
                if (status != null && status.maxBytes > 0L && status.usedBytes >= status.maxBytes) {
                    LogsRepository.addLine("Трафик исчерпан (${status.usedBytes}/${status.maxBytes}) - отключаюсь")
                    scope.launch { stopVpn() }
                    break
                }
                delay(10L * 60L * 1000L)
            }
        }
    }

    /**
     * Skips unforced calls within 5 s of the last fetch; for example, unforced calls at 0 ms and
     * 3000 ms fetch once, and one at 6000 ms fetches again.
     */
    suspend fun refreshLatestAccountStatus(force: Boolean = false) {
        val now = SystemClock.elapsedRealtime()
        if (!force && now - lastAccountStatusFetchMs < 5_000) return
        // The timestamp is set before the fetch, so a failed fetch also holds off unforced retries
        // for 5 s.
        lastAccountStatusFetchMs = now
        try {
            // A null result keeps the previous status; a thrown exception becomes a debug line and
            // changes nothing.
            configManager.fetchAccountStatus()?.let { lastAccountStatus = it }
        } catch (e: Exception) {
            LogsRepository.addDebug("accountStatus: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    fun buildConnectedNotification(): Notification {
        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val openPending = PendingIntent.getActivity(
            this, 0, openIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Action "Отключить"
        val stopIntent = Intent(this, TunnelVpnService::class.java).apply {
            action = ACTION_STOP
        }
        // Request code 1 keeps this PendingIntent apart from the open intent with code 0; tapping
        // "Отключить" sends ACTION_STOP to onStartCommand.
        val stopPending = PendingIntent.getService(
            this, 1, stopIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // setWhen turns connectTime into a wall-clock start: connected 90 s ago gives a value of
        // now minus 90000 ms, so the chronometer shows 1:30.
        val builder = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Aloe · Подключено")
            .setContentText(buildSpeedSummary())
            .setSubText(buildTotalsSummary())
            .setSmallIcon(R.drawable.app_logo)
            .setContentIntent(openPending)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setUsesChronometer(true)
            .setWhen(System.currentTimeMillis() - (SystemClock.elapsedRealtime() - connectTime))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .addAction(Notification.Action.Builder(null, "Отключить", stopPending).build())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
        }
        builder.setColorized(true)
        return builder.build()
    }

    /**
     * Produces a summary such as "↓ 2 КБ/с • ↑ 512 Б/с • 40 мс"; the ping part is left out when it
     * is zero or below.
     */
    private fun buildSpeedSummary(): String {
        val down = SingBoxMonitor.latestDownSpeed
        val up = SingBoxMonitor.latestUpSpeed
        val ping = SingBoxMonitor.latestPing
        return buildList {
            add("↓ ${formatSpeed(down)}")
            add("↑ ${formatSpeed(up)}")
            if (ping > 0) add("$ping мс")
        }.joinToString(" • ")
    }

    /**
     * Adds session totals from SingBoxMonitor to the account figure; used over max is shown only
     * when maxBytes is positive.
     */
    private fun buildTotalsSummary(): String {
        val sessionTotal = SingBoxMonitor.latestDownTotal + SingBoxMonitor.latestUpTotal
        val status = lastAccountStatus
        val account = status?.let {
            // The text is "нет данных" when there is no status, or when trafficUpdatedAt is blank
            // or begins with "0001-".
            if (it.trafficUpdatedAt.isNotBlank() && !it.trafficUpdatedAt.startsWith("0001-")) {
                if (it.maxBytes > 0) "${formatBytes(it.usedBytes)} / ${formatBytes(it.maxBytes)}"
                else formatBytes(it.usedBytes)
            } else "нет данных"
        } ?: "нет данных"
        return "Тариф: $account • Сессия: ${formatBytes(sessionTotal)}"
    }

    /**
     * Thresholds are 1024 and 1048576; for example, 2048 gives "2 КБ/с", and the decimal separator
     * follows the default locale.
     */
    private fun formatSpeed(bytesPerSec: Long): String = when {
        bytesPerSec < 1024       -> "$bytesPerSec Б/с"
        bytesPerSec < 1_048_576  -> "%.0f КБ/с".format(bytesPerSec / 1024.0)
        else                     -> "%.1f МБ/с".format(bytesPerSec / 1_048_576.0)
    }

    /**
     * For example, 1610612736 bytes is 1.5 × 1073741824 and gives "1.50 ГБ", with the separator
     * following the default locale.
     */
    private fun formatBytes(bytes: Long): String = when {
        bytes < 1024        -> "$bytes Б"
        bytes < 1_048_576   -> "%.0f КБ".format(bytes / 1024.0)
        bytes < 1_073_741_824 -> "%.1f МБ".format(bytes / 1_048_576.0)
        else                -> "%.2f ГБ".format(bytes / 1_073_741_824.0)
    }

    /**
     * Posts every 2 s after an initial 2 s wait, but the unforced refresh fetches at most every 5
     * s, so with 2 s ticks the account data is fetched about every third tick, roughly every 6 s.
     */
    private suspend fun notificationUpdater(scope: CoroutineScope) {
                delay(2000)
                val manager = getSystemService(NotificationManager::class.java)!!
                while (scope.isActive && isRunning) {
                    refreshLatestAccountStatus()
                    // ID 1 is the same value as NOTIFICATION_ID, so each post replaces the
                    // foreground notification.
                    manager.notify(1, buildConnectedNotification())
                    delay(2000)
                }
            }

    /**
     * Does a forced fetch, then its first check comes 5 s later; after that it fetches and checks
     * about every 5 s plus the time the fetch takes.
     */
    private suspend fun accountGuard(scope: CoroutineScope) {
                refreshLatestAccountStatus(true)
                delay(5000)
                while (scope.isActive && isRunning) {
                    try {
                        refreshLatestAccountStatus(true)
                        val status = lastAccountStatus
                        // Either a reached limit or a disabled account ends the session; the limit
                        // message takes priority when both hold.
                        if (status != null && (status.limitReached || !status.enabled)) {
                            val message = when {
                                status.limitReached -> "Лимит трафика исчерпан"
                                else -> "Аккаунт отключён"
                            }
                            LogsRepository.addLine(message)
                            LogsRepository.addLine("Локальный конфиг удалён, активная сессия принудительно остановлена")
                            configManager.clearCachedConfig()
                            // stopVpn cancels accountGuardJob, which is this coroutine, so it is
                            // launched on the service scope instead of being called here; called
                            // here, the stop would be cancelled at its first suspension.
                            this.scope.launch { stopVpn() }
                            // VPN останавливается, проверка завершается
                            return
                        }
                    } catch (e: Exception) {
                        // A failed check is only logged, and the loop keeps polling.
                        LogsRepository.addDebug("accountGuard: ${e.javaClass.simpleName}: ${e.message}")
                    }
                    delay(5000)
                }
            }

    /**
     * These suspend wrappers let onStartCommand and onRevoke run the start and stop sequences as
     * coroutines on scope.
     */
    private suspend fun onStartCommandStop() {
                stopVpn()
            }

    private suspend fun onStartCommandStart() {
                startVpnWithRetry()
            }

    private suspend fun onRevokeStop() {
                stopVpn()
            }

    /**
     * Reads the PID field at call time, so it must run before the field is reset to -1.
     */
    private fun killSingBox() {
        NativeHelper.killPid(singBoxPid)
    }

    private fun killTun2socks() {
        NativeHelper.killPid(tun2socksPid)
    }

    /* ─── Константы ─── */
    companion object {
        /**
         * These are the only actions onStartCommand handles; any other action is ignored.
         */
        const val ACTION_START = "com.aldefen.START"
        const val ACTION_STOP  = "com.aldefen.STOP"

        /**
         * Process-wide flag, written from IO-thread coroutines and read by the notification and
         * guard loops.
         */
        @Volatile var isRunning = false

        /**
         * A single listener slot; it is called from the scope's IO threads, so a listener that
         * touches UI must switch to the main thread itself.
         */
        var onStatusChange: ((Boolean) -> Unit)? = null

        private const val TAG             = "TunnelVpnService"

        private const val CDN_HOST        = "203.0.113.10"
        private const val CHANNEL_ID      = "aldefen_vpn_live"
        private const val NOTIFICATION_ID = 1
        /**
         * All of these addresses are added to the bypass set; below API 33 only the first one is
         * used, and only when the config gives no primary server.
         */
        private val VPN_SERVER_IPS = listOf("203.0.113.11", "203.0.113.12", "203.0.113.13")
    }
}
