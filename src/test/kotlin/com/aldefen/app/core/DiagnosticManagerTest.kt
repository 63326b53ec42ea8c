/*
 * Runs the full diagnostics against the Stubs API with the runtime config in place and a local
 * SOCKS5 proxy on sing-box's port. It checks that one stalled probe is cut by its hard timeout
 * while the other probes still report, and that the report shows the runtime config. The proxy
 * completes the handshake for every request but only keeps feeding data toward one host.
 */
package com.aldefen.app.core

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.aldefen.app.testing.Stubs
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AndroidJUnit4::class)
class DiagnosticManagerTest {

    /**
     * A SOCKS5 proxy on sing-box's port whose tunnel to 127.0.0.3 (www.gstatic.com in stubs/hosts)
     * never finishes a TLS record: a byte every 500 ms, so no read timeout fires. Others close.
     */
    private fun stallingProxy(): ServerSocket {
        // Loopback port 2080 is the mixed inbound the runtime config declares; the bind fails if
        // something already holds that port.
        val server = ServerSocket(2080, 50, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true) {
            while (!server.isClosed) {
                // accept throws once the socket is closed, which ends the loop.
                val s = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { serve(s) }; s.close() }
            }
        }
        return server
    }

    private fun serve(s: Socket) {
        val input = DataInputStream(s.getInputStream())
        val out = s.getOutputStream()
        // Greeting: the version byte, the method count and the methods are read and discarded, and
        // the reply picks method 0.
        input.readByte(); input.readFully(ByteArray(input.readUnsignedByte()))
        out.write(byteArrayOf(5, 0))
        val head = ByteArray(4).also { input.readFully(it) }
        // Address type 1 is read as four bytes printed in dotted form; any other type is read as a
        // length-prefixed name.
        val host = if (head[3].toInt() == 1) ByteArray(4).also { input.readFully(it) }.joinToString(".") { (it.toInt() and 255).toString() }
        else String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) })
        input.readShort()
        out.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        // For other hosts the method returns here and the caller closes the socket, so their
        // probes fail quickly.
        if (host != "127.0.0.3") return
        out.write(byteArrayOf(0x16, 3, 3, 0x40, 0))
        // 40 writes 500 ms apart keep the tunnel busy for about 20 s, far past the 6 s cut the
        // test expects.
        repeat(40) { out.write(0); out.flush(); Thread.sleep(500) }
    }

    @Test
    fun socksProbeIsCutAtItsHardTimeoutAndTheRuntimeConfigIsReported() {
        Stubs.start()
        val app = RuntimeEnvironment.getApplication()
        val cm = ConfigManager(app)
        assertTrue(cm.fetchConfigFromServer().isSuccess)
        cm.patchConfigForAndroid()
        val diag = DiagnosticManager(app)
        val proxy = stallingProxy()
        // finally frees port 2080 even if the diagnostics throw.
        val report = try { runBlocking { diag.runFullDiagnostics() } } finally { proxy.close() }

        val socks = diag.results.filter { it.category == "SOCKS5" }
        assertEquals(listOf("gstatic 204", "Google", "YouTube"), socks.map { it.name })
        val stalled = socks.first()
        assertEquals(false to "TIMEOUT", stalled.success to stalled.detail)
        // The 6000..7500 ms window is the 6000 ms hard timeout plus a margin; the other two probes
        // must fail in under 3 s.
        assertTrue("${stalled.latencyMs}", stalled.latencyMs in 6_000..7_500)
        assertTrue(socks.drop(1).all { !it.success && it.latencyMs < 3_000 })
        assertTrue("SOCKS5 PROXY (127.0.0.1:2080)" in report && "HARD TIMEOUT >6000ms" in report)

        assertTrue(Regex("Android cfg: +true").containsMatchIn(report))
        assertTrue("\"tag\": \"mixed-in\"" in report)
    }
}
