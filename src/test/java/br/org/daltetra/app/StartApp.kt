package br.org.daltetra.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: the README's start command. Starts the app as the launcher does and writes a PNG of
 * the screen. -Duser=E-MAIL [-Dname=NAME] starts logged in as that user; -Droute=ROUTE opens a
 * screen the way a notification does (e.g. member/m1, tab/AGENDA); -Dpng=FILE (default
 * target/screen.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class StartApp {
    private val app = AppRule(System.getProperty("user")?.takeIf { it.isNotBlank() }, System.getProperty("name") ?: "Maria Silva")
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    @Test fun start() {
        val scenario = app.launch(System.getProperty("route")?.takeIf { it.isNotBlank() })
        // Pictures and art render off the main thread, after short delays on the composition's
        // and the main looper's clocks (which stand still under the test host): give them a few
        // seconds of all three (the poster's WebView stand-in ends by its 9 s safety net).
        repeat(10) {
            compose.mainClock.advanceTimeBy(500); compose.waitForIdle(); Thread.sleep(500)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        }
        val png = File(System.getProperty("png")?.takeIf { it.isNotBlank() } ?: "target/screen.png")
        scenario.savePng(png)
        println("Screen saved to ${png.absolutePath}")
    }
}
