/*
 * Opens MainActivity and switches through every tab with the shared openTab helper, checking one
 * text per screen. The run starts and ends on the VPN screen. Stubs.start() runs before the test.
 */
package com.aldefen.app.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.aldefen.app.core.LogsRepository
import com.aldefen.app.testing.Stubs
import com.aldefen.app.testing.openTab
import com.aldefen.app.testing.waitForText
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun setUp() = Stubs.start()

    private fun openTab(label: String) = rule.openTab(label)

    @Test
    fun everyTabOpensItsScreen() {
        rule.onNodeWithText("ПОДКЛЮЧИТЬ").assertExists()
        rule.onNodeWithText("Финляндия – 1").assertExists()

        openTab("Скорость")
        rule.onNodeWithText("Загрузка").assertExists()
        // Checks that the tab switch replaced the VPN screen's content instead of adding to it.
        rule.onNodeWithText("ПОДКЛЮЧИТЬ").assertDoesNotExist()

        openTab("Исключения")
        rule.onNodeWithText("Выбрать приложения").assertExists()

        // The entry is added before the Logs tab opens, so it is already in LogsRepository when
        // that screen first shows its entries.
        LogsRepository.addLine("строка для вкладки логов")
        openTab("Логи")
        rule.onNodeWithText("строка для вкладки логов").assertExists()

        openTab("Инфо")
        rule.onNodeWithText("Аккаунт").assertExists()
        rule.waitForText("Trial")

        openTab("VPN")
        rule.onNodeWithText("ПОДКЛЮЧИТЬ").assertExists()
    }
}
