/*
 * Holds the app's UI state as MutableStateFlows and turns user actions into coroutines on
 * viewModelScope, with each blocking step run on Dispatchers.IO. Connecting goes from connectWith
 * through a fetch step to an ACTION_START intent for TunnelVpnService. The service then reports
 * back through its static onStatusChange callback, which drives SingBoxMonitor, the source of
 * status. Connecting, refreshing servers, pinging and diagnostics each refuse a second start while
 * their state says one is running. The callback registered in init is released in onCleared, but
 * only while it is still this instance's.
 */
package com.aldefen.app.ui

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.aldefen.app.core.AccountStatus
import com.aldefen.app.core.ConfigManager
import com.aldefen.app.core.ConnectApiException
import com.aldefen.app.core.DiagResult
import com.aldefen.app.core.DiagnosticManager
import com.aldefen.app.core.ExclusionsRepository
import com.aldefen.app.core.LogsRepository
import com.aldefen.app.core.ServerConfig
import com.aldefen.app.core.ServerRepository
import com.aldefen.app.core.SingBoxMonitor
import com.aldefen.app.core.TrafficCaptureManager
import com.aldefen.app.core.UpdateInfo
import com.aldefen.app.core.UpdateManager
import com.aldefen.app.core.VpnServer
import com.aldefen.app.core.VpnStatus
import com.aldefen.app.core.raceEndpoints
import com.aldefen.app.vpn.TunnelVpnService
import java.io.File
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * State and actions behind every screen. Blocking calls run on Dispatchers.IO through the
 * suspend pieces made for them (ConnectFetchConfig, RefreshServerListResult, …).
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Built first because serverRepo below is read from it, so both work on the same repository
     * object.
     */
    val configManager = ConfigManager(app)
    val serverRepo: ServerRepository = configManager.serverRepository
    val updateManager = UpdateManager(app)
    val monitor = SingBoxMonitor()
    val diagnosticManager = DiagnosticManager(app)
    val trafficCapture = TrafficCaptureManager()
    val exclusions = ExclusionsRepository(app)

    // ── VPN ──
    /** A refusal of the API (or another connect failure) for the user to read; null when none. */
    val connectError = MutableStateFlow<String?>(null)

    // ── servers ──
    val servers = MutableStateFlow(serverRepo.getCachedServers())
    /**
     * Starts from the stored selection and is re-read from the repository after connects and
     * refreshes, or set directly by selectServer.
     */
    val selectedServer = MutableStateFlow(serverRepo.getSelectedServer())
    val isRefreshingServers = MutableStateFlow(false)
    val isTestingPings = MutableStateFlow(false)
    /** Server id → best TCP connect time in ms; null for a server that did not answer. */
    val pings = MutableStateFlow<Map<String, Long?>>(emptyMap())

    // ── account ──
    val accountStatus = MutableStateFlow<AccountStatus?>(null)
    val tgLinked = MutableStateFlow<Boolean?>(null)
    val deviceNameMessage = MutableStateFlow<String?>(null)

    // ── bind ──
    val bindToken = MutableStateFlow<String?>(null)
    val bindLoading = MutableStateFlow(false)
    val bindSuccess = MutableStateFlow(false)
    val bindError = MutableStateFlow<String?>(null)

    // ── diagnostics and capture ──
    val _diagProgress = MutableStateFlow<String?>(null)
    val diagRunning = MutableStateFlow(false)
    val diagResults = MutableStateFlow<List<DiagResult>?>(null)
    val diagReport = MutableStateFlow<String?>(null)
    val captureRunning = MutableStateFlow(false)
    val captureReport = MutableStateFlow<String?>(null)

    // ── update ──
    val updateInfo = MutableStateFlow<UpdateInfo?>(null)
    /** 0..99 while downloading, -2 after a failed download, -1 idle. */
    val _updateProgress = MutableStateFlow(-1)
    val updateDone = MutableStateFlow(false)
    val updateMessage = MutableStateFlow<String?>(null)

    /**
     * A read-only view of the monitor's status: connectWith and the service callback change it
     * only through the monitor.
     */
    val status: StateFlow<VpnStatus> get() = monitor.status

    /**
     * Kept in a field so onCleared can test by identity whether the service still holds this
     * instance's listener; a new lambda there would never match.
     */
    private val statusListener: (Boolean) -> Unit = { running -> onServiceStatus(running) }

    init {
        // If the service was already running before this view model existed, no change event will
        // come, so the running state is applied at once.
        TunnelVpnService.onStatusChange = statusListener
        if (TunnelVpnService.isRunning) onServiceStatus(true)
    }

    /**
     * Running marks CONNECTED, records the first available protocol as the current one and starts
     * polling; not running only stops polling.
     */
    private fun onServiceStatus(running: Boolean) {
        if (running) {
            monitor.setStatus(VpnStatus.CONNECTED)
            monitor.setCurrentProtocol(configManager.getAvailableProtocols().first())
            monitor.startMonitoring()
        } else {
            monitor.stopMonitoring()
        }
    }

    /** Fetches the config for the selected server, then starts the tunnel service. */
    fun connect() = connectWith(ConnectFetchConfig(this))

    /** The same, right after the user granted VPN consent. */
    fun connectAfterConsent() = connectWith(ConnectFetchConfigResult(this))

    private fun connectWith(fetch: suspend (CoroutineScope) -> Result<Unit>) {
        // A tap while a connect is in flight is dropped; CONNECTED or ERROR do not block a new
        // attempt.
        if (status.value == VpnStatus.CONNECTING) return
        connectError.value = null
        monitor.setStatus(VpnStatus.CONNECTING)
        viewModelScope.launch {
            // withContext hands its own scope to fetch, which runs on the IO pool; the code after
            // it resumes in viewModelScope for the flow updates.
            val result = withContext(Dispatchers.IO, fetch)
            result.onSuccess {
                // Re-read from the repository so the UI shows whatever selection the fetch left
                // stored.
                selectedServer.value = serverRepo.getSelectedServer()
                val intent = Intent(getApplication(), TunnelVpnService::class.java)
                    .setAction(TunnelVpnService.ACTION_START)
                getApplication<Application>().startForegroundService(intent)
            }.onFailure { e ->
                LogsRepository.addError("Подключение: ${e.message}")
                // A ConnectApiException message is shown as it stands and leaves the state
                // DISCONNECTED; any other exception gets the prefix and leaves ERROR.
                connectError.value = if (e is ConnectApiException) e.message else "Не удалось подключиться: ${e.message}"
                monitor.setStatus(if (e is ConnectApiException) VpnStatus.DISCONNECTED else VpnStatus.ERROR)
            }
        }
    }

    fun disconnect() {
        // Only sends ACTION_STOP; polling stops when the service reports that it is no longer
        // running through onStatusChange.
        val intent = Intent(getApplication(), TunnelVpnService::class.java).setAction(TunnelVpnService.ACTION_STOP)
        getApplication<Application>().startService(intent)
    }

    fun dismissConnectError() { connectError.value = null }

    // ── servers ──

    /** Refreshes the list (a failure keeps the cached one), then pings every server. */
    fun refreshServers() {
        // The flag is cleared before measurePings, so a new refresh can start while pings still
        // run; the ping run has its own guard.
        if (isRefreshingServers.value) return
        isRefreshingServers.value = true
        viewModelScope.launch {
            // On failure servers keeps its cached value; the pings below run either way, over
            // whatever list is current.
            withContext(Dispatchers.IO, RefreshServerListResult(this@MainViewModel))
                .onSuccess { servers.value = it }
                .onFailure { LogsRepository.addDebug("servers: ${it.message}") }
            selectedServer.value = serverRepo.getSelectedServer()
            isRefreshingServers.value = false
            measurePings()
        }
    }

    fun measurePings() {
        if (isTestingPings.value) return
        isTestingPings.value = true
        viewModelScope.launch {
            // Pings the list as it is at this moment; the result replaces the whole map, so a
            // server missing from this run loses its old value.
            pings.value = withContext(Dispatchers.IO, MeasureServerPingsResults(servers.value, this@MainViewModel))
            isTestingPings.value = false
        }
    }

    fun selectServer(server: VpnServer) {
        // The id is stored first, then the flow is set directly without re-reading the repository.
        serverRepo.selectedServerId = server.id
        selectedServer.value = server
    }

    /** Best of [attempts] TCP connect times to ip:port in ms, or null when none succeeded. */
    fun measureTcpPing(ip: String, port: Int, attempts: Int): Long? {
        // Each attempt opens a new socket with a 2 s connect timeout and closes it at once; any
        // exception skips that attempt. E.g. attempts = 3 timing 45 ms, a refusal and 38 ms gives
        // 38. With attempts ≤ 0 this returns null. Blocks for up to about 2 s per attempt.
        var best: Long? = null
        repeat(attempts) {
            val start = System.nanoTime()
            try {
                Socket().use { it.connect(InetSocketAddress(ip, port), 2000) }
                // Integer division truncates, so a sub-millisecond connect would read 0;
                // coerceAtLeast lifts it to 1, e.g. 700 µs → 0 → 1.
                val ms = ((System.nanoTime() - start) / 1_000_000).coerceAtLeast(1)
                best = minOf(best ?: ms, ms)
            } catch (_: Exception) {
            }
        }
        return best
    }

    // ── account ──

    fun refreshAccount() {
        viewModelScope.launch {
            // A null result keeps the previous account status; checkTgLinked then runs as a second
            // IO call, and its value is always written, null included.
            withContext(Dispatchers.IO, RefreshAccountStatusFetch(this@MainViewModel))?.let { accountStatus.value = it }
            tgLinked.value = withContext(Dispatchers.IO) { configManager.checkTgLinked() }
        }
    }

    fun setDeviceName(name: String) {
        viewModelScope.launch {
            // The name is trimmed before sending; only on success is the account reloaded so the
            // new name shows.
            val ok = withContext(Dispatchers.IO, SetDeviceNameOk(this@MainViewModel, name.trim()))
            deviceNameMessage.value = if (ok) "Имя сохранено" else "Не удалось сохранить имя"
            if (ok) refreshAccount()
        }
    }

    // ── bind ──

    fun openBind(token: String) {
        // Resets every bind flag so a dialog opened after an earlier success or error starts
        // clean.
        bindToken.value = token
        bindSuccess.value = false
        bindError.value = null
        bindLoading.value = false
    }

    /** «Привязать» binds the device; once bound the same button only closes the dialog. */
    fun confirmBind() {
        // Without an open dialog there is nothing to bind; after a success the same call only
        // closes.
        val token = bindToken.value ?: return
        if (bindSuccess.value) {
            closeBind()
            return
        }
        bindLoading.value = true
        bindError.value = null
        viewModelScope.launch {
            // The result is read as null for success and error text otherwise, the same contract
            // as performBind.
            val error = withContext(Dispatchers.IO, ConfirmBindResult(this@MainViewModel, token))
            bindLoading.value = false
            bindError.value = error
            bindSuccess.value = error == null
            if (error == null) refreshAccount()
        }
    }

    fun closeBind() {
        // Only the token is cleared; the other bind flags keep their values until the next
        // openBind resets them.
        bindToken.value = null
    }

    /** Binds this device to the account behind [token]; null on success, else the error text. */
    fun performBind(token: String): String? {
        // The body carries the token and this device's id; it is built once and sent to every
        // endpoint.
        val body = JSONObject().put("token", token).put("device_id", configManager.getDeviceId())
        // raceEndpoints runs the block for all endpoints at once. The first success wins and a
        // ConnectApiException ends the race; otherwise the last failure, or All endpoints timed
        // out, comes back. Success maps to null, and an exception without a message maps to its
        // class name.
        return raceEndpoints(ServerConfig.miniappEndpoints("/api/bind")) { endpoint ->
            val conn = URL(endpoint).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("X-App-Key", "YOUR_APP_KEY")
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.doOutput = true
            OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
            val code = conn.responseCode
            // A missing error stream gives an empty text.
            val text = (if (code == 200) conn.inputStream else conn.errorStream)?.bufferedReader()?.readText() ?: ""
            conn.disconnect()
            // Non-200 becomes an IOException with the body's message field, or HTTP plus the code
            // when there is none. E.g. 403 with {"message":"expired"} gives expired, and 502 with
            // an HTML page gives HTTP 502.
            if (code == 200) Result.success(Unit)
            else Result.failure(IOException(runCatching { JSONObject(text).getString("message") }.getOrDefault("HTTP $code")))
        }.exceptionOrNull()?.let { it.message ?: it.javaClass.simpleName }
    }

    // ── diagnostics ──

    fun runDiagnostics() {
        if (diagRunning.value) return
        diagRunning.value = true
        viewModelScope.launch {
            // The report and a copy of the results (toList) are published only after the whole run
            // returns, then the running flag and the progress text are cleared.
            val report = diagnosticManager.runFullDiagnostics(DiagnosticsReporter(this@MainViewModel))
            diagReport.value = report
            diagResults.value = diagnosticManager.results.toList()
            diagRunning.value = false
            _diagProgress.value = null
        }
    }

    fun dismissDiagResults() { diagResults.value = null }

    /** Writes the last report into cacheDir for sharing; null when there is none. */
    fun exportDiagnostics(): File? = diagReport.value?.let { diagnosticManager.exportToFile(it) }

    fun toggleCapture() {
        // Branches on the manager's own isCapturing, not on captureRunning; stopping publishes the
        // report stopCapture returns, and starting clears the previous one.
        if (trafficCapture.isCapturing) {
            captureReport.value = trafficCapture.stopCapture()
            captureRunning.value = false
        } else {
            captureReport.value = null
            trafficCapture.startCapture(viewModelScope)
            captureRunning.value = true
        }
    }

    // ── update ──

    fun checkForUpdate() {
        viewModelScope.launch {
            val info = withContext(Dispatchers.IO, CheckForUpdateInfo(this@MainViewModel))
            updateInfo.value = info
            // A null info means no newer version. The done flag and progress reset either way, so
            // each check starts from idle.
            updateMessage.value = if (info == null) "Установлена последняя версия" else null
            updateDone.value = false
            _updateProgress.value = -1
        }
    }

    fun downloadUpdate() {
        val info = updateInfo.value ?: return
        // Set to 0 before the IO work starts. It ends at 100 on success, outside the 0..99 range,
        // or at -2 on failure.
        _updateProgress.value = 0
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO, DownloadUpdateOk(this@MainViewModel, info))
            updateDone.value = ok
            _updateProgress.value = if (ok) 100 else -2
        }
    }

    fun installUpdate() {
        updateManager.install()
    }

    fun dismissUpdate() {
        updateInfo.value = null
    }

    override fun onCleared() {
        // Clears the static callback only while it is still this instance's, so a newer view model
        // that registered its own keeps it.
        if (TunnelVpnService.onStatusChange === statusListener) TunnelVpnService.onStatusChange = null
        monitor.destroy()
        super.onCleared()
    }
}
