/*
 * Starts TunnelVpnService for real under Robolectric and inspects the tunnel through
 * ShadowVpnBuilder's recorded allowed, disallowed, route and excluded lists. It also checks log
 * entries and the /proc entries of the child processes. setUp needs a successful config fetch
 * before any start, and every test ends with VpnHost.shutdown(). Exclusion settings made through
 * ExclusionsRepository last across a stop and the next start.
 */
package com.aldefen.app.vpn

import android.content.Intent
import android.os.Build
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.aldefen.app.core.ConfigManager
import com.aldefen.app.core.ExclusionMode
import com.aldefen.app.core.ExclusionsRepository
import com.aldefen.app.core.LogsRepository
import com.aldefen.app.testing.ShadowVpnBuilder
import com.aldefen.app.testing.Stubs
import com.aldefen.app.testing.VpnHost
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

/** The rules startVpn, the retry, the account guard and the exit watchers rest on. */
@RunWith(AndroidJUnit4::class)
class TunnelVpnServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val configManager by lazy { ConfigManager(app) }

    @Before
    fun setUp() {
        Stubs.start()
        Stubs.grantVpnConsent()
        assertTrue(configManager.fetchConfigFromServer().isSuccess)
    }

    @After
    fun tearDown() = VpnHost.shutdown()

    private fun start() {
        app.startForegroundService(Intent(app, TunnelVpnService::class.java).setAction(TunnelVpnService.ACTION_START))
        // The start is asynchronous, so the helper returns only after the service reports running
        // and the builder lists are filled.
        Stubs.waitUntil("running") { TunnelVpnService.isRunning }
    }

    private fun stop() = VpnHost.shutdown()

    private fun logged(text: String) = LogsRepository.entries.value.any { text in it.text }

    /**
     * A pid counts as alive while its /proc directory exists. Pids of zero or below count as dead.
     */
    private fun alive(pid: Int) = pid > 0 && File("/proc/$pid").exists()

    @Test
    fun appAndAddressModesShapeTheTunnel() {
        val repo = ExclusionsRepository(app)
        val own = app.packageName
        // blacklist: this app, then every installed choice; a missing package is skipped
        repo.toggleApp(own)
        repo.toggleApp("org.example.missing")
        repo.addAddress("ya.ru")
        repo.addAddress("192.0.2.7")
        start()
        assertEquals(listOf(own, own), ShadowVpnBuilder.disallowed)
        assertTrue(ShadowVpnBuilder.routes.containsAll(listOf("0.0.0.0/0", "::/0")))
        assertTrue(ShadowVpnBuilder.excluded.containsAll(listOf("127.0.0.1/32", "192.0.2.7/32", "203.0.113.11/32")))
        stop()

        // whitelist: only the chosen apps, only routes to the chosen hosts but the server's own
        repo.setAppMode(ExclusionMode.WHITELIST)
        repo.setAddrMode(ExclusionMode.WHITELIST)
        start()
        assertEquals(listOf(own), ShadowVpnBuilder.allowed)
        assertTrue(ShadowVpnBuilder.disallowed.isEmpty())
        assertEquals(listOf("192.0.2.7/32"), ShadowVpnBuilder.routes)
        stop()

        // a whitelist with no apps tunnels every app but this one
        repo.toggleApp(own)
        repo.toggleApp("org.example.missing")
        start()
        assertTrue(ShadowVpnBuilder.allowed.isEmpty())
        assertEquals(listOf(own), ShadowVpnBuilder.disallowed)
    }

    @Test
    fun splitRoutesBeforeAndroid13CoverAllIpv4ButTheServer() {
        // Sets SDK 32 to take the route path used before Android 13. The finally block restores 35
        // even if start fails.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        try {
            start()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        val server = configManager.getVlessServerIp()!!
        fun ip(s: String) = s.split('.').fold(0L) { acc, b -> acc * 256 + b.toLong() }
        val v4 = ShadowVpnBuilder.routes.filter { ':' !in it }.map { r ->
            val (addr, len) = r.split('/')
            // Each route becomes its start address and its size, 2^(32 − prefix). For example, a
            // /8 covers 16,777,216 addresses.
            ip(addr) to (1L shl (32 - len.toInt()))
        }
        // Covering every address but one needs one prefix of each length from /1 to /32. Their
        // sizes, 2^31 down to 2^0, sum to 2^32 − 1. The next line checks that the one missing
        // address is the server's.
        assertEquals(32, v4.size)
        assertEquals((1L shl 32) - 1, v4.sumOf { it.second })
        assertFalse(v4.any { (start, size) -> ip(server) in start until start + size })
        assertTrue("::/0" in ShadowVpnBuilder.routes)
    }

    @Test
    fun failedStartIsRetried() {
        // A non-null prepare result means VPN consent is still missing, so the first attempt must
        // fail at establish().
        ShadowVpnService.setPrepareResult(Intent())
        app.startForegroundService(Intent(app, TunnelVpnService::class.java).setAction(TunnelVpnService.ACTION_START))
        Stubs.waitUntil("first attempt failed") { logged("establish() = null") }
        Stubs.grantVpnConsent()
        Stubs.waitUntil("second attempt") { TunnelVpnService.isRunning }
        // After consent is granted between attempts, a retry succeeds, and the log must show it as
        // attempt 2 of 3.
        assertTrue(logged("⟳ Попытка 2/3"))
    }

    @Test
    fun accountGuardStopsTheVpnWhenTheLimitIsReachedOrTheAccountDisabled() {
        // Two rounds. The comparison with "limit_reached" sets limit_reached to true in the first
        // round and enabled to false in the second. Each round must stop the VPN with its own
        // message.
        for ((change, message) in listOf("limit_reached" to "Лимит трафика исчерпан", "enabled" to "Аккаунт отключён")) {
            Stubs.call("POST", "/api/test/reset", JSONObject())
            assertTrue(configManager.fetchConfigFromServer().isSuccess)
            start()
            // The pid is read before the account change, because the guard must both stop the
            // service and end this process.
            val sb = VpnHost.service!!.singBoxPid
            Stubs.call("POST", "/api/test/account", JSONObject().put("device_id", configManager.getDeviceId()).put(change, change == "limit_reached"))
            Stubs.waitUntil("guard stop") { !TunnelVpnService.isRunning && !alive(sb) }
            assertTrue(logged(message))
            assertFalse(File(configManager.getSingBoxConfigPath()).exists())
            stop()
        }
    }

    @Test
    fun deathOfSingBoxStopsTheVpn() {
        start()
        val service = VpnHost.service!!
        val t2s = service.tun2socksPid
        ProcessBuilder("kill", "-9", service.singBoxPid.toString()).start().waitFor()
        Stubs.waitUntil("stopped after sing-box died") { !TunnelVpnService.isRunning && !alive(t2s) }
        // 137 is 128 + 9, the code a process killed by SIGKILL reports. The stop must also end
        // tun2socks.
        assertTrue(logged("sing-box завершился с кодом 137"))
    }
}
