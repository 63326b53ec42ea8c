package com.aldefen.app.core

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.aldefen.app.testing.Stubs
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SingBoxMonitorTest {
    @Volatile private var down = 1_000L
    @Volatile private var up = 100L

    @Test
    fun speedsComeFromDeltasAndTotalsSurviveAChangeOfCounter() {
        // the Clash API of sing-box, answering with the totals the test sets
        val clash = HttpServer.create(InetSocketAddress("127.0.0.1", 9090), 0).apply {
            createContext("/connections") { ex ->
                val body = """{"downloadTotal":$down,"uploadTotal":$up,"connections":[]}""".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        val monitor = SingBoxMonitor()
        try {
            monitor.setStatus(VpnStatus.CONNECTED)
            monitor.startMonitoring()
            Thread.sleep(1_700) // the baseline is read after one interval
            down = 301_000L
            up = 20_100L
            Stubs.waitUntil("first delta") { monitor.speedStats.value.downTotal > 0 }
            val stats = monitor.speedStats.value
            assertEquals(300_000L to 20_000L, stats.downTotal to stats.upTotal)
            // bytes per second over the ~1.5 s poll
            assertTrue("${stats.downSpeed}", stats.downSpeed in 150_000..210_000)
            assertEquals(stats.downSpeed, SingBoxMonitor.latestDownSpeed)

            // sing-box's API goes away: the per-app counters (idle here) take over, the session keeps its bytes
            clash.stop(0)
            Thread.sleep(3_500)
            assertEquals(300_000L to 20_000L, monitor.speedStats.value.let { it.downTotal to it.upTotal })
        } finally {
            clash.stop(0)
            monitor.stopMonitoring()
            monitor.destroy()
        }
        assertEquals(0L, SingBoxMonitor.latestDownTotal)
    }
}
