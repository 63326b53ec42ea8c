package com.aldefen.app.testing

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.aldefen.app.core.LogsRepository
import com.aldefen.app.vpn.TunnelVpnService
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService

/**
 * The stand-ins of stubs/ for tests and the start command: the API server (once per JVM, on the
 * port of the setting `aldefen.local`), and the native binaries the build put in target/native.
 */
object Stubs {
    val apiBase: String get() = "http://" + System.getProperty("aldefen.local")

    private val api: Process by lazy {
        val port = System.getProperty("aldefen.local").substringAfterLast(':')
        val p = ProcessBuilder("python3", "stubs/api_server.py", "--port", port, "--ping-port", "443")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        val ready = p.inputStream.bufferedReader().readLine()
        check(ready?.startsWith("READY") == true) { "API stand-in did not start: $ready" }
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        p
    }

    /** Starts the API stand-in when needed and forgets its devices; points the app at the stand-ins. */
    fun start() {
        api.isAlive
        call("POST", "/api/test/reset", JSONObject())
    }

    /** The user has allowed the VPN before (the consent dialog is not shown again). */
    fun grantVpnConsent() = ShadowVpnService.setPrepareResult(null)

    /** A call of the test's own to the API stand-in; the JSON answer. */
    fun call(method: String, path: String, body: JSONObject? = null): JSONObject {
        val conn = URL(apiBase + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        if (body != null) {
            conn.doOutput = true
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val text = (if (conn.responseCode < 400) conn.inputStream else conn.errorStream).bufferedReader().readText()
        return JSONObject(text)
    }

    /**
     * Runs the main looper ([idle]; a compose rule's waitForIdle where a UI is up) and delivers the
     * services the app started, until [cond] holds.
     */
    fun waitUntil(
        what: String,
        timeoutMs: Long = 20_000,
        idle: () -> Unit = { ShadowLooper.idleMainLooper() },
        cond: () -> Boolean,
    ) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            VpnHost.deliverStartedServices()
            if (cond()) return
            check(System.currentTimeMillis() < end) {
                "timed out waiting for $what; log:\n" + LogsRepository.entries.value.takeLast(150).joinToString("\n") { it.text }
            }
            Thread.sleep(50)
        }
    }
}

/**
 * What the OS does for the app's services under Robolectric: starts TunnelVpnService for every
 * intent the app sent to it, and destroys it once it stopped itself.
 */
object VpnHost {
    private var controller: ServiceController<TunnelVpnService>? = null

    val service: TunnelVpnService? get() = controller?.get()

    fun deliverStartedServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            if (intent.component?.className != TunnelVpnService::class.java.name) continue
            val c = controller ?: Robolectric.buildService(TunnelVpnService::class.java, intent).create().also { controller = it }
            c.get().onStartCommand(intent, 0, 1)
        }
    }

    /** Destroys the service if it stopped itself. */
    fun reapStopped() {
        val c = controller ?: return
        if (shadowOf(c.get()).isStoppedBySelf) {
            c.destroy()
            controller = null
        }
    }

    /** Ends whatever a test left running: the service, its processes and the TUN. */
    fun shutdown() {
        controller?.let { c ->
            if (TunnelVpnService.isRunning) {
                c.get().onStartCommand(android.content.Intent(TunnelVpnService.ACTION_STOP), 0, 2)
                Stubs.waitUntil("stop") { !TunnelVpnService.isRunning && c.get().singBoxPid < 0 }
            }
            c.destroy()
        }
        controller = null
        ShadowVpnBuilder.reset()
    }
}

/** Prints the app's log when a test fails. */
class LogOnFailure : org.junit.rules.TestWatcher() {
    override fun failed(e: Throwable, description: org.junit.runner.Description) {
        println("── app log of ${description.methodName} ──")
        LogsRepository.entries.value.takeLast(80).forEach { println("[${it.level}] ${it.text}") }
    }
}

fun ComposeTestRule.waitFor(what: String, cond: () -> Boolean) = Stubs.waitUntil(what, idle = ::waitForIdle, cond = cond)

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitFor(text) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.openTab(label: String) = onNode(hasText(label) and hasClickAction()).performClick()

/** Clicks the node with [text], scrolled into view first where it sits in a scrolling column. */
fun ComposeTestRule.click(text: String) = onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

/**
 * A peer on this machine to carry traffic through sing-box's SOCKS5 inbound: it sends
 * [replyBytes] bytes on each connection and reads whatever comes.
 */
class LocalPeer(private val replyBytes: Int) : AutoCloseable {
    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))

    init {
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) {
                    runCatching { s.getOutputStream().write(ByteArray(replyBytes)); s.getInputStream().readBytes() }
                    s.close()
                }
            }
        }
    }

    /** A connection through the proxy that has sent [upload] bytes and read the reply. */
    fun exchange(upload: Int): Socket {
        val socket = Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 2080)))
        socket.connect(InetSocketAddress("127.0.0.1", server.localPort), 5000)
        socket.getOutputStream().write(ByteArray(upload))
        socket.getInputStream().let { input -> var n = 0; while (n < replyBytes) n += input.read(ByteArray(65536)).also { check(it > 0) } }
        return socket
    }

    override fun close() = server.close()
}
