/*
 * Checks the Info tab's diagnostics and traffic capture, combining UI clicks with direct reads and
 * writes of MainViewModel state. runDiagnostics subscribes to the progress flow before clicking,
 * then waits for the results dialog's Закрыть button. verdictAndTilesFollowTheResults writes
 * diagResults itself, so it tests only the rendering. The capture test sends real TCP traffic
 * through the proxy with LocalPeer and checks the counts and byte totals in the report.
 */
package com.aldefen.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.aldefen.app.core.DiagResult
import com.aldefen.app.core.LogsRepository
import com.aldefen.app.testing.LocalPeer
import com.aldefen.app.testing.Stubs
import com.aldefen.app.testing.VpnHost
import com.aldefen.app.testing.click
import com.aldefen.app.testing.openTab
import com.aldefen.app.testing.waitFor
import com.aldefen.app.testing.waitForText
import com.aldefen.app.vpn.TunnelVpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J8 diagnostics and J9 traffic capture, started from the Info tab. */
@RunWith(AndroidJUnit4::class)
class DiagnosticsJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * ViewModelProvider on the activity returns the MainViewModel the screen uses, so values read
     * or written here are the ones the UI shows.
     */
    private val vm get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]

    @Before
    fun setUp() = Stubs.start()

    @After
    fun tearDown() = VpnHost.shutdown()

    private fun click(text: String) = rule.click(text)

    private fun connect() {
        Stubs.grantVpnConsent()
        rule.onNodeWithText("ПОДКЛЮЧИТЬ").performClick()
        rule.waitFor("connected") { TunnelVpnService.isRunning }
    }

    private fun runDiagnostics(): List<String> {
        val progress = mutableListOf<String>()
        // Unconfined starts the collector at once on this thread, before the click, so the first
        // progress step is already being collected.
        val watcher = CoroutineScope(Dispatchers.Unconfined)
        // Null progress values are skipped, and only the text steps are kept.
        watcher.launch { vm._diagProgress.collect { it?.let(progress::add) } }
        rule.openTab("Инфо")
        click("Запустить диагностику")
        rule.waitForText("Закрыть")
        // The collector is cancelled once the dialog is up, so it does not outlive this run or
        // gather steps from a later one.
        watcher.cancel()
        return progress
    }

    @Test
    fun diagnosticsRunWithLiveProgressShowResultsAndExportTheReport() {
        val steps = runDiagnostics()
        // containsAll ignores order and extra steps. It only requires that these four were
        // emitted.
        assertTrue(steps.containsAll(listOf("Тест DNS...", "Тест SOCKS5 прокси...", "Clash API...", "Готово!")))
        // disconnected: the net and the server answer, no site opens without the tunnel
        listOf("Есть проблемы", "Подключён", "Доступен", "0/7", "Сайты через VPN не открываются — переподключитесь")
            .forEach { rule.onNodeWithText(it).assertExists() }
        click("Подробнее")
        rule.waitForText("SOCKS5")
        click("Закрыть")

        click("Поделиться отчётом")
        // Sharing goes through a chooser. The actual share intent is its EXTRA_INTENT, and the
        // file URI is in that intent's EXTRA_STREAM.
        val chooser = shadowOf(app).nextStartedActivity
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The report is shared as a content URI under the app's FileProvider authority. Reading it
        // back through the resolver checks the file's actual text.
        assertEquals("com.aldefen.app.fileprovider", uri.authority)
        val shared = app.contentResolver.openInputStream(uri)!!.bufferedReader().readText()
        assertTrue("SOCKS5 прокси (127.0.0.1:2080): ✗ НЕДОСТУПЕН" in shared)

        // connected: through the sing-box stand-in
        rule.openTab("VPN")
        connect()
        runDiagnostics()
        // This time the report is read from the view model rather than from a share.
        val report = vm.diagReport.value!!
        assertTrue("SOCKS5 прокси (127.0.0.1:2080): ✓ ДОСТУПЕН" in report)
        assertTrue("/version → HTTP 200" in report)
        assertEquals(3, vm.diagResults.value!!.count { it.category == "SOCKS5" })
    }

    @Test
    fun verdictAndTilesFollowTheResults() {
        // show() replaces the results in the view model and waits for recomposition, so each block
        // checks only how those values are drawn.
        fun show(vararg results: DiagResult) {
            vm.diagResults.value = results.toList()
            rule.waitForIdle()
        }
        // A succeeding and a failing site get different names, so each can be found once.
        // copy(name) makes a second success.
        fun site(ok: Boolean) = DiagResult("VPN", if (ok) "YouTube" else "Discord", ok, "HTTP", 300)
        val tcp = DiagResult("TCP", "1.1.1.1:443", true, "OK", 20)

        show(tcp, DiagResult("Ping", "VPN server", true, "TCP reachable", 80), site(true), site(true).copy(name = "X.com"),
            DiagResult("Speed", "Cloudflare 1MB", true, "HTTP 200", 900, 12.4))
        // Values render as separate nodes from their units. 80 is the ping's time, 12 is the speed
        // result's 12.4, and 2/2 counts the two successful sites.
        listOf("VPN работает", "Все проверки пройдены", "80", " мс", "12", " Мбит", "2/2").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("Подробнее").assertExists()
        // With every check passing, no advice to reconnect is shown anywhere.
        assertEquals(0, rule.onAllNodes(hasText("переподключитесь", substring = true)).fetchSemanticsNodes().size)
        click("Закрыть")

        // A failed ping and one failed site: the verdict becomes problems, and the advice points
        // at the server.
        show(tcp, DiagResult("Ping", "VPN server", false, "TCP timeout", 5000), site(true), site(false))
        listOf("Есть проблемы", "1/2", "VPN сервер не отвечает — попробуйте другой сервер").forEach { rule.onNodeWithText(it).assertExists() }
        // Exactly two nodes show a bare —, for the values this result set cannot fill.
        assertEquals(2, rule.onAllNodes(hasText("—")).fetchSemanticsNodes().size)
        click("Закрыть")

        // Only a failed TCP check and a failed site are given, so the network itself is reported
        // down.
        show(tcp.copy(success = false), site(false))
        listOf("Нет соединения", "Проверьте подключение", "0/1", "Нет сети", "Недоступен").forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test
    fun captureReportsTheConnectionsCarriedThroughTheProxy() {
        // Connecting comes first, because LocalPeer reaches its server through the proxy's SOCKS5
        // port 2080.
        connect()
        rule.openTab("Инфо")
        click("Начать захват")
        // The peer replies with 3000 bytes on each connection. exchange returns only after the
        // whole reply has arrived.
        LocalPeer(3000).use { peer ->
            val kept = peer.exchange(5000)
            val closed = peer.exchange(1000)
            // Both connections must be seen as new before one closes, so the report can count two
            // new and one closed.
            rule.waitFor("both seen") { LogsRepository.entries.value.count { "capture: ➕ NEW" in it.text } >= 2 }
            // Only one connection is closed, so the report holds one open and one closed
            // connection.
            closed.close()
            rule.waitFor("one closed") { LogsRepository.entries.value.any { "capture: ❌ CLOSED" in it.text } }
            click("Остановить захват")
            val report = vm.captureReport.value!!
            assertTrue(report, "Соединений: 2 новых, 1 закрытых" in report)
            // the closed connection's bytes count too: ↑5000+1000 ↓3000+3000
            assertTrue(report, "Трафик: ↑5.9KB ↓5.9KB" in report)
            // The still-open connection's line: 5000/1024 ≈ 4.88 shows as 4.9KB and 3000/1024 ≈
            // 2.93 as 2.9KB, which matches 6000/1024 ≈ 5.86 shown as 5.9KB above.
            assertTrue(report, Regex("TCP 127\\.0\\.0\\.1:\\d+ \\(127\\.0\\.0\\.1\\) ↑4\\.9KB ↓2\\.9KB chain=\\[direct]").containsMatchIn(report))
            // The whole report text is also expected as a single node on screen.
            rule.onNodeWithText(report).assertExists()
            // kept stays open until after the report is taken, so it counts as new but not as
            // closed.
            kept.close()
        }
    }
}
