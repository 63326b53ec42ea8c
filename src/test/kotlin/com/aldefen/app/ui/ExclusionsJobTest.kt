/*
 * Walks through the Exclusions tab. It sets both modes to whitelist, picks an app in the picker,
 * and adds and removes addresses. It then checks the choices in ExclusionsRepository, after an
 * activity recreate, and while connected, when the tab is locked. setUp installs one user app and
 * one system app through the package manager shadow, so the picker has something to list and
 * filter.
 */
package com.aldefen.app.ui

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.aldefen.app.core.ExclusionMode
import com.aldefen.app.core.ExclusionsRepository
import com.aldefen.app.testing.Stubs
import com.aldefen.app.testing.VpnHost
import com.aldefen.app.testing.openTab
import com.aldefen.app.testing.waitFor
import com.aldefen.app.vpn.TunnelVpnService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J11: the Exclusions tab. */
@RunWith(AndroidJUnit4::class)
class ExclusionsJobTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Stubs.start() runs first, so the server is reset before the packages are installed.
        Stubs.start()
        // Карты is a user app and is listed at once. Телефон carries FLAG_SYSTEM and stays hidden
        // until system apps are shown.
        install("org.example.maps", "Карты", system = false)
        install("com.android.dialer", "Телефон", system = true)
    }

    @After
    fun tearDown() = VpnHost.shutdown()

    /**
     * nonLocalizedLabel gives each app the label the picker shows, without any string resource.
     */
    private fun install(pkg: String, label: String, system: Boolean) = shadowOf(app.packageManager).installPackage(
        PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                nonLocalizedLabel = label
                flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
            }
        },
    )

    private fun count(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().size

    @Test
    fun modesAppsAndAddressesAreChosenKeptAndLockedWhileConnected() {
        // The scenario is launched directly so it can be recreated later in the test.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.openTab("Исключения")
            // Two Белый список choices exist. The stored state asserted below shows that they set
            // the app mode and the address mode, clicked here in tree order.
            rule.onAllNodesWithText("Белый список")[0].performClick()
            rule.onAllNodesWithText("Белый список")[1].performClick()

            // the picker: search and clear it, show system apps, toggle an app
            rule.onNodeWithText("Выбрать приложения").performClick()
            // The app list loads asynchronously, so the test waits for it.
            rule.waitFor("apps listed") { count("Карты") == 1 }
            assertEquals(0, count("Телефон"))
            val search = rule.onNode(hasSetTextAction() and hasText("Поиск"))
            // The query тел matches Телефон only after system apps are shown, and it filters out
            // Карты.
            search.performTextInput("тел")
            rule.onNodeWithText("Показать системные").performClick()
            rule.waitFor("system app found") { count("Телефон") == 1 && count("Карты") == 0 }
            // The clickable node inside the search field clears it. Карты returning confirms the
            // filter is gone.
            rule.onNode(hasClickAction() and hasAnyAncestor(hasSetTextAction() and hasText("Поиск"))).performClick()
            rule.waitFor("search cleared") { count("Карты") == 1 }
            // Tapping the app adds it to the selection. Готово closes the picker.
            rule.onNodeWithText("Карты").performClick()
            rule.onNodeWithText("Готово").performClick()

            // the selected app, then an address added and removed
            rule.waitFor("selected app listed") { count("org.example.maps") == 1 }
            rule.onNode(hasSetTextAction() and hasText("Домен или IP")).performTextInput("ya.ru")
            rule.onNodeWithText("Добавить").performClick()
            rule.onNode(hasSetTextAction() and hasText("Домен или IP")).performTextInput("example.org")
            rule.onNodeWithText("Добавить").performClick()
            rule.waitFor("addresses listed") { count("ya.ru") == 1 && count("example.org") == 1 }
            // The second Удалить button belongs to ya.ru in this layout, as the wait below
            // confirms.
            rule.onAllNodes(hasContentDescription("Удалить"))[1].performClick()
            rule.waitFor("address removed") { count("ya.ru") == 0 }

            val repo = ExclusionsRepository(app)
            // Pairs let one assertion cover both modes, and the next one both selections.
            assertEquals(ExclusionMode.WHITELIST to ExclusionMode.WHITELIST, repo.appMode.value to repo.addrMode.value)
            assertEquals(setOf("org.example.maps") to setOf("example.org"), repo.selectedApps.value to repo.selectedAddresses.value)

            // kept over a restart, and locked while connected
            scenario.recreate()
            // After the recreate, the choices must come back from storage. The connect then starts
            // from the VPN tab.
            rule.openTab("VPN")
            Stubs.grantVpnConsent()
            rule.onNodeWithText("ПОДКЛЮЧИТЬ").performClick()
            rule.waitFor("connected") { TunnelVpnService.isRunning }
            rule.openTab("Исключения")
            // While connected, the lock message shows, and the saved app and address are still
            // listed.
            rule.waitFor("lock shown, choices kept") {
                count("Отключите VPN, чтобы изменить исключения") == 1 && count("Карты") == 1 && count("example.org") == 1
            }
            // The picker button and the delete buttons must be disabled while connected.
            rule.onNodeWithText("Выбрать приложения").assertIsNotEnabled()
            rule.onNode(hasContentDescription("Удалить") and hasClickAction()).assertIsNotEnabled()
            // Clicking a mode while locked must leave the stored mode unchanged. A fresh
            // repository reads back WHITELIST.
            rule.onAllNodesWithText("Чёрный список")[0].performClick()
            assertEquals(ExclusionMode.WHITELIST, ExclusionsRepository(app).appMode.value)
        }
    }
}
