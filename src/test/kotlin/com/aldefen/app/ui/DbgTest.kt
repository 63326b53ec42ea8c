package com.aldefen.app.ui
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.aldefen.app.core.LogsRepository
import com.aldefen.app.testing.Stubs
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
@RunWith(AndroidJUnit4::class)
class DbgTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @Test fun dbg() {
        Stubs.start()
        Stubs.grantVpnConsent()
        val vm = ViewModelProvider(rule.activity)[MainViewModel::class.java]
        rule.onNodeWithText("ПОДКЛЮЧИТЬ").performClick()
        for (i in 0 until 20) {
            rule.waitForIdle()
            Thread.sleep(200)
            println("DBG $i status=${vm.status.value} err=${vm.connectError.value} svc=${shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService()} log=${LogsRepository.entries.value.size}")
        }
    }
}
