/*
 * Runs the speed, logs and update flows end to end through MainActivity under Robolectric.
 * Stubs.start() runs before each test, and VpnHost.shutdown() afterwards stops any service a test
 * left running. The speed test connects, pushes real bytes through LocalPeer and reads both
 * MainViewModel's monitor flows and the screen. The update test collects the view model's progress
 * flow while it clicks through download, install and a hash mismatch.
 */
package com.aldefen.app.ui

import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.aldefen.app.core.LogsRepository
import com.aldefen.app.testing.LocalPeer
import com.aldefen.app.testing.Stubs
import com.aldefen.app.testing.VpnHost
import com.aldefen.app.testing.click
import com.aldefen.app.testing.openTab
import com.aldefen.app.testing.waitFor
import com.aldefen.app.testing.waitForText
import com.aldefen.app.vpn.TunnelVpnService
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J10 live speed, J12 logs and J13 app update. */
@RunWith(AndroidJUnit4::class)
class MonitorLogsUpdateJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * These are getters, not stored values, so each read takes the current application and the
     * view model of the activity as it is then.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val vm get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]

    @Before
    fun setUp() = Stubs.start()

    @After
    fun tearDown() = VpnHost.shutdown()

    private fun click(text: String) = rule.click(text)

    /**
     * Returns false instead of throwing when no node has exactly this text, so it can be polled or
     * negated.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun speedTabShowsTheTrafficThroughTheTunnel() {
        Stubs.grantVpnConsent()
        rule.onNodeWithText("ПОДКЛЮЧИТЬ").performClick()
        rule.waitFor("connected") { TunnelVpnService.isRunning }
        rule.openTab("Скорость")
        val monitor = vm.monitor
        rule.waitFor("first sample") { monitor.speedHistory.value.isNotEmpty() }
        LocalPeer(2_000_000).use { peer ->
            peer.exchange(300_000).use {
                // The checks use >= because the counters only have to reach the exchanged sizes.
                rule.waitFor("totals") { monitor.speedStats.value.let { s -> s.downTotal >= 2_000_000 && s.upTotal >= 300_000 } }
                // a connect on loopback takes under a millisecond, which the ping leaves out: no ping here
                rule.waitFor("connected time, a growing history") {
                    monitor.connectedSeconds.value >= 3 && monitor.speedHistory.value.size >= 3
                }
            }
        }
        val history = monitor.speedHistory.value
        assertTrue(history.any { it.down > 0 } && history.any { it.up > 0 })
        // 2,000,000 / 1,048,576 ≈ 1.9 and 300,000 / 1,024 ≈ 293.0, so the totals must be shown in
        // 1,024-based units with one decimal.
        rule.waitForText("1.9 МБ")
        rule.waitForText("293.0 КБ")
        // The substring matches a connected time from 00:00:00 to 00:00:09, so this check must run
        // within ten seconds of connecting.
        rule.onNodeWithText("00:00:0", substring = true).assertExists()
        rule.waitFor("chart") { rule.onAllNodes(hasContentDescription("График скорости", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun logsTabShowsEntriesAsTheyArrive() {
        rule.openTab("Логи")
        LogsRepository.addSeparator("Проверка логов")
        LogsRepository.addError("Ошибка для вкладки")
        LogsRepository.addLine("обычная строка")
        rule.waitForText("  Проверка логов  ")
        rule.waitForText("Ошибка для вкладки")
        rule.waitForText("обычная строка")
        rule.onNodeWithText("${LogsRepository.entries.value.size}").assertExists()
    }

    @Test
    fun updateIsDownloadedCheckedInstalledOrRefusedOnAWrongHash() {
        rule.openTab("Инфо")
        click("Проверить обновления")
        rule.waitForText("Доступно обновление")
        listOf("v1.1 (code 2)", "Размер: 0 МБ").forEach { rule.onNodeWithText(it).assertExists() }
        val seen = mutableListOf<Int>()
        // Unconfined starts the collector in the calling thread at once, so it is subscribed
        // before the download click and sees the first value.
        val watcher = CoroutineScope(Dispatchers.Unconfined)
        watcher.launch { vm._updateProgress.collect { seen += it } }
        click("Скачать")
        rule.waitForText("Установить")
        watcher.cancel()
        // A sequence such as -1, 0, 37, 99, 100 passes. A sequence fails if it lacks 99, does not
        // end at 100, or drops anywhere before the last value.
        assertEquals(listOf(-1, 0), seen.take(2))
        assertEquals(100, seen.last())
        assertTrue(seen.dropLast(1).zipWithNext().all { (a, b) -> b >= a } && 99 in seen)

        click("Установить")
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", install.action to install.type)
        assertEquals("content://com.aldefen.app.fileprovider/cache/update.apk", install.data.toString())
        val apk = app.contentResolver.openInputStream(install.data!!)!!.readBytes()
        // Each digest byte is written as two lowercase hex digits, which gives the 64-character
        // form that the API's apk_sha256 is compared against.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        assertEquals(Stubs.call("GET", "/api/app/latest?platform=android").getString("apk_sha256"), sha)
        click("Позже")
        rule.waitFor("card dismissed") { !shown("Доступно обновление") }

        // the API names another hash than the file's: error state, nothing to install
        Stubs.call("POST", "/api/test/update", JSONObject().put("apk_sha256", "0".repeat(64)))
        click("Проверить обновления")
        rule.waitForText("Доступно обновление")
        click("Скачать")
        rule.waitForText("Ошибка загрузки")
        assertFalse(shown("Установить"))
        rule.onNodeWithText("Скачать").assertExists()
        // A rejected download must leave no update.apk in the cache directory.
        assertFalse(File(app.cacheDir, "update.apk").exists())
    }
}
