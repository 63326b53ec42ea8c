/*
 * Drives VpnTileService directly. onStartListening refreshes the tile, onClick acts on it, and the
 * assertions read the tile's state, label and subtitle after each call. Consent goes through
 * MainActivity, launched with the intent the tile started.
 */
package com.aldefen.app.vpn

import android.app.Activity
import android.service.quicksettings.Tile
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.aldefen.app.testing.Stubs
import com.aldefen.app.testing.VpnHost
import com.aldefen.app.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J4: the Quick Settings tile. */
@RunWith(AndroidJUnit4::class)
class VpnTileServiceTest {
    /**
     * An empty rule is used because ActivityScenario launches the activity later from the tile's
     * intent. The rule only supplies waitForIdle.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = Stubs.start()

    @After
    fun tearDown() = VpnHost.shutdown()

    /**
     * Passes compose::waitForIdle to Stubs.waitUntil as its idle step.
     */
    private fun waitFor(what: String, cond: () -> Boolean) = Stubs.waitUntil(what, idle = compose::waitForIdle, cond = cond)

    @Test
    fun tileAsksConsentThroughTheAppThenStopsAndStartsTheVpn() {
        val tileService = Robolectric.buildService(VpnTileService::class.java).create().get()
        val tile = tileService.qsTile
        tileService.onStartListening()
        assertEquals(Tile.STATE_INACTIVE to "VPN выкл", tile.state to tile.label)

        // no consent yet: the tile opens the app, which asks for it and connects
        tileService.onClick()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity.ACTION_CONNECT_FROM_TILE, open.action)
        ActivityScenario.launch<MainActivity>(open).use { scenario ->
            scenario.onActivity { activity ->
                val consent = shadowOf(activity).peekNextStartedActivityForResult()
                Stubs.grantVpnConsent()
                shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
            }
            waitFor("connected from the tile") { TunnelVpnService.isRunning }
        }
        // Called again so the tile reflects the running service. The first call ran before
        // connecting.
        tileService.onStartListening()
        assertEquals(Tile.STATE_ACTIVE to "VPN вкл", tile.state to tile.label)
        assertEquals("Подключено", tile.subtitle)

        // running: a click stops it
        tileService.onClick()
        // The tile turns inactive at once, before the service has finished stopping.
        assertEquals(Tile.STATE_INACTIVE to "VPN выкл", tile.state to tile.label)
        waitFor("stopped from the tile") { !TunnelVpnService.isRunning }

        // with consent: a click starts the service directly, on the config fetched before
        tileService.onClick()
        // With consent already given, the click starts the service without opening the app. The
        // subtitle changes before the service is running.
        assertEquals("Подключение...", tile.subtitle)
        waitFor("started from the tile") { TunnelVpnService.isRunning }
    }
}
