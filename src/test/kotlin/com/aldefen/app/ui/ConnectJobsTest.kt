/*
 * Drives the VPN tab through an activity rule and checks the running TunnelVpnService, its two
 * child processes, the notification and the UI together. Stubs.start() resets the server before
 * each test, and VpnHost.shutdown() afterwards stops whatever service and TUN a test left behind.
 * In between, the waits pump the looper and pass the app's startService intents to VpnHost, which
 * is the only way the service runs here.
 */
package com.aldefen.app.ui

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.aldefen.app.core.LogsRepository
import com.aldefen.app.core.ServerRepository
import com.aldefen.app.testing.Stubs
import com.aldefen.app.testing.VpnHost
import com.aldefen.app.testing.waitFor
import com.aldefen.app.testing.waitForText
import com.aldefen.app.vpn.TunnelVpnService
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J2, J3 and J14 from the VPN tab, as a user runs them. */
@RunWith(AndroidJUnit4::class)
class ConnectJobsTest {
    /**
     * The rule launches MainActivity before each test, so rule.activity is available for the
     * consent exchange.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * getNotification(1) reads the notification posted with id 1, or null when none is shown.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before
    fun setUp() = Stubs.start()

    @After
    fun tearDown() = VpnHost.shutdown()

    private fun waitFor(what: String, cond: () -> Boolean) = rule.waitFor(what, cond)

    private fun waitForText(text: String) = rule.waitForText(text)

    /**
     * A pid counts as alive only while /proc has its entry. Values of zero or below count as not
     * running.
     */
    private fun alive(pid: Int) = pid > 0 && File("/proc/$pid").exists()

    @Test
    fun bigButtonAsksConsentConnectsThroughTheStandInsAndDisconnects() {
        // Without granted consent, the click must start the consent activity for a result. It is
        // captured before consent is granted.
        rule.onNodeWithText("ПОДКЛЮЧИТЬ").performClick()
        val consent = shadowOf(rule.activity).peekNextStartedActivityForResult()
        Stubs.grantVpnConsent()
        // Returning RESULT_OK for the captured intent completes the consent flow the app started,
        // which leads to the connect.
        shadowOf(rule.activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        waitFor("connected") { TunnelVpnService.isRunning }
        waitForText("Подключено")
        rule.onNodeWithText("Протокол: VLESS Reality").assertExists()
        val service = VpnHost.service!!
        val sb = service.singBoxPid
        val t2s = service.tun2socksPid
        assertTrue(alive(sb) && alive(t2s))
        // sing-box's Clash API asks for the app's secret: a caller without it gets nothing
        assertEquals(401, (URL("http://127.0.0.1:9090/connections").openConnection() as HttpURLConnection).responseCode)
        waitFor("logs of both programs") {
            val text = LogsRepository.entries.value.map { it.text }
            // Lines from both child processes must appear in the app log. The [t2s] prefix marks
            // tun2socks output.
            text.any { "inbound/mixed" in it } && text.any { it.startsWith("[t2s] tun2socks stand-in") }
        }
        assertEquals("Aloe · Подключено", notifications.getNotification(1).extras.getString("android.title"))

        rule.onNodeWithText("ОТКЛЮЧИТЬ").performClick()
        // Disconnecting must end both child processes, not only clear isRunning.
        waitFor("stopped") { !TunnelVpnService.isRunning && !alive(sb) && !alive(t2s) }
        // reapStopped destroys the service only once it has stopped itself, so a null service here
        // means the service ended on its own.
        waitFor("service gone") { VpnHost.reapStopped(); VpnHost.service == null }
        assertNull(notifications.getNotification(1))
        waitForText("Отключено")
    }

    @Test
    fun serverAbovePlanIsRefusedAndNothingStarts() {
        Stubs.grantVpnConsent()
        // The server is set directly through the repository, so the refusal comes from the connect
        // path and not from the picker.
        ServerRepository(app).selectedServerId = "de-1"
        rule.onNodeWithText("ПОДКЛЮЧИТЬ").performClick()
        waitForText("Сервер «Германия – 1» доступен на тарифе standard")
        // No startService intent is queued: the plan check refuses before the service is asked to
        // start.
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(TunnelVpnService.isRunning)
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("Отключено").assertExists()
    }

    @Test
    fun notificationShowsLiveStatsAndItsActionDisconnects() {
        Stubs.grantVpnConsent()
        rule.onNodeWithText("ПОДКЛЮЧИТЬ").performClick()
        waitFor("plan line") {
            // The plan line appears in subText once the account status is known. The safe calls
            // let the wait run before the notification exists.
            notifications.getNotification(1)?.extras?.getCharSequence("android.subText")?.contains("/ 10.00 ГБ") == true
        }
        val notification = notifications.getNotification(1)
        assertTrue(notification.extras.getCharSequence("android.text")!!.startsWith("↓ "))
        // single() fails unless exactly one action is titled Отключить.
        val stop = notification.actions.single { it.title == "Отключить" }
        // Sending the action's PendingIntent does what a tap on the action does.
        stop.actionIntent.send()
        waitFor("stopped by the notification") { !TunnelVpnService.isRunning }
        waitForText("Отключено")
    }
}
