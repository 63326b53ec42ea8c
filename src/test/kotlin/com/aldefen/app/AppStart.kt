/*
 * Uses the Compose rule only for waiting, the test clock and reading the semantics tree, while
 * ActivityScenario owns the activity and closes it when its use block ends. The screenshot is
 * taken on the activity's thread after the screen settles.
 */
package com.aldefen.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.aldefen.app.testing.Stubs
import com.aldefen.app.testing.waitForText
import com.aldefen.app.ui.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (`mvn -B test -Dtest=AppStart …`), not part of the test run: starts
 * the API stand-in, opens MainActivity through its launcher intent under Robolectric, prints the
 * texts on screen and writes target/screen.png. The stand-ins stop when the JVM exits.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    /**
     * An empty rule starts no activity itself. It attaches to the one ActivityScenario launches
     * and supplies waitForText, the main clock and node queries.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        Stubs.start()
        val app = RuntimeEnvironment.getApplication()
        // Throws if the manifest declares no launcher activity, so the run also checks that entry.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ActivityScenario.launch<MainActivity>(launcher).use { scenario ->
            rule.waitForText("ПОДКЛЮЧИТЬ")
            // Moves the test clock three seconds so delayed effects and animations of the first
            // screen have run before the texts are read.
            rule.mainClock.advanceTimeBy(3_000)
            rule.waitForIdle()
            // The unmerged tree lists texts inside merged nodes such as buttons one by one; a node
            // can hold several texts, hence flatMap.
            val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            println("── on screen ──")
            texts.forEach { println(it) }
            val screen = File("target/screen.png")
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // Uses the laid-out size of the decor view; native graphics mode lets draw produce
                // real pixels.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // PNG is lossless, so the quality value has no effect.
                screen.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("── screenshot: ${screen.absolutePath}")
        }
    }
}
