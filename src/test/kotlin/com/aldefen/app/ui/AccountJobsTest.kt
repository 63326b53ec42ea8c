/*
 * Robolectric UI tests that drive MainActivity against the API server, which Stubs.start() resets
 * before each test. They cover the server picker, the account data on the Info tab and the bind
 * deep link. Each test launches its own ActivityScenario, so it can pass a custom intent or
 * recreate the activity. Assertions combine on-screen text, the app's repositories and direct
 * Stubs.call queries to the server.
 */
package com.aldefen.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.aldefen.app.core.ConfigManager
import com.aldefen.app.core.LogsRepository
import com.aldefen.app.core.ServerRepository
import com.aldefen.app.testing.Stubs
import com.aldefen.app.testing.click
import com.aldefen.app.testing.openTab
import com.aldefen.app.testing.waitFor
import com.aldefen.app.testing.waitForText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J5 servers, J6 account, J7 binding to the account. */
@RunWith(AndroidJUnit4::class)
class AccountJobsTest {
    /**
     * An empty rule starts no activity. launch() does that, and the rule queries whatever Compose
     * content is up.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * A getter, so it always returns the current test's Application rather than one captured
     * earlier.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = Stubs.start()

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) = ActivityScenario.launch<MainActivity>(intent)

    /**
     * Counts matching nodes without failing on zero, unlike onNodeWithText, so it can sit inside
     * waitFor conditions.
     */
    private fun count(text: String, substring: Boolean = false) = rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().size

    @Test
    fun pickerRefreshesAndPingsTheServersAndThePickIsSentWithTheNextConnect() {
        launch().use {
            // Tapping the current server's label opens the picker, which is gone again after a
            // pick (asserted below). The picker is ready once the awaited entry is shown.
            rule.onNodeWithText("Финляндия – 1").performClick()
            rule.waitForText("Обход белых списков")
            // 127.0.0.2 (de-1) has no listener; the others answer, nl-1 through ServerConfig.SERVER_IPS
            rule.waitFor("pings") { count("недоступен") == 1 && count(" мс", substring = true) == 3 }
            rule.onNodeWithText("Германия – 1").performClick()
            rule.onNodeWithText("Выбор сервера").assertDoesNotExist()
            // The pick is persisted at once: a fresh ServerRepository reads de-1 back before any
            // connect.
            assertEquals("de-1", ServerRepository(app).selectedServerId)

            Stubs.grantVpnConsent()
            // Consent is granted beforehand, so the click goes straight to the connect check. The
            // plan error naming Германия – 1 shows that the picked server was used.
            rule.onNodeWithText("ПОДКЛЮЧИТЬ").performClick()
            rule.waitForText("Сервер «Германия – 1» доступен на тарифе standard")
        }
    }

    @Test
    fun failedRefreshKeepsTheCachedList() {
        launch().use { scenario ->
            rule.onNodeWithText("Финляндия – 1").performClick()
            rule.waitForText("Обход белых списков")
            rule.onNodeWithText("Нидерланды – 1").performClick()
            // The setting is saved and restored in finally because Stubs.apiBase reads it on every
            // call, and later tests share this JVM's system properties.
            val setting = System.getProperty("aldefen.local")
            // Pointing the API base at an address that refuses connections makes the next server
            // refresh fail.
            System.setProperty("aldefen.local", "127.0.0.1:9")
            try {
                // recreate() builds a new activity that refreshes against the changed setting. The
                // label now reads Нидерланды – 1, the server picked above, so tapping it reopens
                // the picker.
                scenario.recreate()
                rule.onNodeWithText("Нидерланды – 1").performClick()
                rule.waitFor("refresh failed") { LogsRepository.entries.value.any { it.text == "servers: Connection refused" } }
                // The entry from the earlier successful refresh is still listed, so the failed
                // refresh did not clear the cached list.
                rule.onNodeWithText("Обход белых списков").assertExists()
            } finally {
                System.setProperty("aldefen.local", setting)
            }
        }
    }

    @Test
    fun infoTabShowsTheAccountAndRenamesTheDevice() {
        launch().use {
            rule.openTab("Инфо")
            rule.waitForText("Trial")
            // The app's own device id. The server's status for it supplies the expiry date the
            // screen must show.
            val deviceId = ConfigManager(app).getDeviceId()
            val status = Stubs.call("GET", "/api/account/status?device_id=$deviceId")
            // take(10) keeps only the first ten characters of expires_at, the part the screen is
            // expected to show.
            listOf("Активен", "0 Б / 10.00 ГБ", "0.00 ₽", status.getString("expires_at").take(10), "не привязан")
                .forEach { rule.onNodeWithText(it).assertExists() }
            // Before the rename, the device name Android appears twice. The check after saving
            // expects the new name in both places.
            assertEquals(2, count("Android"))

            // onNode fails unless exactly one text field is on the tab, so this relies on the name
            // field being the only one.
            rule.onNode(hasSetTextAction()).performTextReplacement("Пиксель")
            rule.click("Сохранить")
            rule.waitForText("Имя сохранено")
            rule.waitFor("name shown") { count("Пиксель") == 2 }
            // Confirms that the rename reached the server, not only the screen.
            assertEquals("Пиксель", Stubs.call("GET", "/api/account/status?device_id=$deviceId").getString("device_name"))
        }
    }

    @Test
    fun bindLinkBindsTheDeviceAfterAnErrorAndCancel() {
        fun bindLink(token: String) = Intent(Intent.ACTION_VIEW, Uri.parse("aldefen://bind?token=$token")).setClass(app, MainActivity::class.java)

        // An unknown token must show the server's error in the dialog. Отмена must then close the
        // dialog without binding.
        launch(bindLink("expired")).use {
            rule.onNodeWithText("Привязать устройство").assertExists()
            rule.onNodeWithText("Привязать").performClick()
            rule.waitForText("Ошибка: Ссылка привязки недействительна или устарела")
            rule.onNodeWithText("Отмена").performClick()
            rule.onNodeWithText("Привязать устройство").assertDoesNotExist()
        }

        // A valid token is issued through the test endpoint for user 4242 and then opened the same
        // way as the failing one.
        val token = Stubs.call("POST", "/api/bind-token", JSONObject().put("tg_user", "4242")).getString("token")
        launch(bindLink(token)).use {
            rule.onNodeWithText("Привязать").performClick()
            rule.waitForText("Устройство привязано!")
            rule.onNodeWithText("Перенаправление через (5)...").assertExists()
            // The redirect countdown runs on the compose main clock. Advancing it by 5 000 ms ends
            // the countdown that starts at (5) without waiting in real time.
            rule.mainClock.advanceTimeBy(5_000)
            rule.waitFor("site opened") {
                // The redirect is an activity start with a view URI. peekNextStartedActivity
                // checks it without removing it from the queue.
                shadowOf(app).peekNextStartedActivity()?.data == Uri.parse("https://dev.vpn-provider.example")
            }
            rule.waitFor("dialog closed") { count("Устройство привязано!") == 0 }
            rule.openTab("Инфо")
            // hasText matches the whole text by default, so this waits for exactly привязан and
            // not for the earlier не привязан.
            rule.waitForText("привязан")
        }
    }
}
