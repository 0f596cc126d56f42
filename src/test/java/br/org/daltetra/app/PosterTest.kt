/*
 * Tests the poster flow of the Arts tab and the pieces behind it. The UI test reads the HTML that
 * Posters.render loaded into the WebView through the Robolectric shadow. It then checks that
 * leaving and reopening the poster restores its draft. The other tests call Posters.buildHtml and
 * PosterDrafts directly on the application context with the seeded settings.
 */
package br.org.daltetra.app

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import br.org.daltetra.app.art.Posters
import br.org.daltetra.app.data.Repo
import br.org.daltetra.app.ui.PosterDraft
import br.org.daltetra.app.ui.PosterDrafts
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Job 12: a poster from the Arts tab, its HTML, its draft; the rules of buildHtml and PosterDrafts. */
@RunWith(RobolectricTestRunner::class)
class PosterTest {
    private val app = AppRule()
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    /**
     * Searches the view tree depth-first for the first WebView, or returns null when none is
     * attached.
     */
    private fun View.webView(): WebView? = this as? WebView
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).webView() } }

    /** The HTML that Posters.render handed to the WebView now waiting for the page, once [done] holds. */
    private fun renderedHtml(s: ActivityScenario<MainActivity>, done: (String) -> Boolean): String {
        var html = ""
        compose.waitUntil(20_000) {
            // Re-reads on each poll, since the page may be loaded again. A missing view or load
            // gives an empty string, so done keeps waiting.
            s.onActivity { a -> html = a.window.decorView.webView()?.let { shadowOf(it).lastLoadDataWithBaseURL?.data } ?: "" }
            done(html)
        }
        return html
    }

    @Test fun posterTakesFieldsPhotoAndColoursAndKeepsItsDraft() {
        val s = app.launch("tab/ARTS")
        compose.onNodeWithText("Culto especial").performScrollTo().performClick()
        compose.onNodeWithText("Título").performTextReplacement("Noite & louvor")
        compose.onNodeWithText("Noite").performScrollTo().performClick()
        compose.onNodeWithText("Escolher foto").performScrollTo().performClick()
        s.answerPhotoPicker(Color.GREEN)
        // Waits for the version that carries the picked photo as an inline JPEG.
        val html = renderedHtml(s) { "data:image/jpeg;base64," in it }
        // The ampersand in the title must be HTML-escaped.
        assertTrue("<h1>Noite &amp; louvor</h1>" in html)
        // Choosing Noite sets these three colour variables.
        assertTrue("--dark:#111827;--mid:#374151;--hi:#F59E0B;" in html)
        // The WebView stand-in never calls Android.ready(): render ends through its 9 s safety net.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // Compartilhar is enabled only once rendering has ended.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Compartilhar") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }

        // Going back and reopening the same template must restore the title, the photo (its button
        // now reads Trocar foto) and the selected colour.
        compose.onNodeWithContentDescription("Voltar").performClick()
        compose.onNodeWithText("Culto especial").performScrollTo().performClick()
        compose.onNodeWithText("Noite & louvor").assertExists()
        compose.onNodeWithText("Trocar foto").performScrollTo()
        compose.onNodeWithText("Noite").performScrollTo().assertIsSelected()
    }

    @Test fun anUnknownPosterGoesBack() {
        // An unknown poster key sends the app home.
        app.launch("poster/nenhum")
        compose.onNodeWithText("Olá, Maria!").assertExists()
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun buildHtmlFillsEachPlaceholderKind() {
        val ctx = app.app
        // The culto key must exist among the app's posters.
        val tpl = Posters.byKey(ctx, "culto")!!
        fun html(values: Map<String, String> = emptyMap(), leaders: Boolean = true, bgOn: Boolean = true, bg: List<String> = emptyList()) =
            Posters.buildHtml(ctx, tpl, values, settings = Repo.settings.value, showLeaders = leaders, bgOn = bgOn, bgPhotos = bg)
        // With no values, the template's defaults fill the title, badge, images and the leader
        // line taken from settings.
        html().let {
            for (part in listOf("<h1>CULTO DE CELEBRAÇÃO</h1>", "class=\"selo \">ENTRADA FRANCA<", "src=\"img/fundo2.png\"",
                "src=\"img/foto-padrao.png\"", "src=\"img/logo-branca.png\"", "<b>PASTOR PRESIDENTE</b><span>PR. RAFAEL SOUZA</span>"))
                assertTrue(part, part in it)
        }
        // A switch turned off and a cleared field hide their element, as do leaders and backgrounds off.
        html(mapOf("selo" to "", "local" to ""), leaders = false, bgOn = false).let {
            for (part in listOf("class=\"selo hide\"", "class=\"local hide\"", "class=\"leaders hide\"></div>", "class=\"bg hide\""))
                assertTrue(part, part in it)
        }
        // One background photo of the user's fills both slots.
        val bg = File(ctx.filesDir, "fundo.png").apply { outputStream().use { solid(Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // Counts img tags with an empty class and a PNG data URI; two matches mean the single
        // photo was inlined into both slots.
        assertEquals(2, Regex("class=\"\" src=\"data:image/png").findAll(html(bg = listOf(bg.path))).count())
        // A new custom logo, saved under the same file name, reaches the next poster.
        fun logo() = Regex("class=\"logo\" src=\"([^\"]+)\"").find(html())!!.groupValues[1]
        Repo.setCustomLogo(solid(Color.RED))
        val red = logo()
        Repo.setCustomLogo(solid(Color.YELLOW))
        // The file name is the same, yet the src must differ after the new logo is saved.
        assertNotEquals(red, logo())
    }

    @Test fun draftsKeepAnUnsetBgSwitchAndDropVanishedBackgrounds() {
        val ctx = app.app
        // Loading with nothing saved yields the defaults asserted below.
        val empty = PosterDrafts.load(ctx, "culto")
        assertEquals(PosterDraft(emptyMap(), null, 60, 20, "", "", true, null, emptyList()), empty)
        val kept = File(ctx.filesDir, "fundo.jpg").apply { writeText("jpg") }
        // One background path exists and one was never written.
        PosterDrafts.save(ctx, "culto", empty.copy(bgOn = false, bgPhotos = listOf(kept.path, "${ctx.filesDir}/apagado.jpg")))
        // Loading drops the missing file and keeps bgOn false.
        assertEquals(empty.copy(bgOn = false, bgPhotos = listOf(kept.path)), PosterDrafts.load(ctx, "culto"))
    }

    /**
     * A 40×40 bitmap of a single colour.
     */
    private fun solid(color: Int) = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
}
