/*
 * These Robolectric tests cover the art screens: a member's birthday card with a picked photo, the
 * palette and font picker, and the notices card. The rendering tests use native graphics so real
 * pixels can be sampled. shareUntil taps the enabled Compartilhar button and reads the PNG from
 * the share chooser's intent out of the cache folder. It repeats until the caller's pixel check
 * passes, because the art may still be drawing when the button first works.
 */
package br.org.daltetra.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import br.org.daltetra.app.data.ArtPalettes
import br.org.daltetra.app.data.Notice
import br.org.daltetra.app.data.NoticeIcon
import br.org.daltetra.app.data.Repo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Jobs 9-11: birthday art, art style, notices art; Compartilhar hands the PNG to a chooser. */
@RunWith(RobolectricTestRunner::class)
class ArtsTest {
    private val app = AppRule()
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    /** FileProvider keeps its roots in a static cache, while each Robolectric test has a new data dir. */
    @Before fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    /** Taps Compartilhar until the PNG it sends (ACTION_SEND in a chooser) shows what [done] wants. */
    private fun ComposeTestRule.shareUntil(s: ActivityScenario<MainActivity>, done: (Bitmap) -> Boolean): Bitmap {
        var png: Bitmap? = null
        // The match requires isEnabled, so no tap happens before the share button is active.
        val share = hasText("Compartilhar") and isEnabled()
        // Each poll taps again and reads a fresh PNG. When done returns false, waitUntil polls
        // again until the 30 s limit fails the test.
        waitUntil(30_000) {
            onAllNodes(share).fetchSemanticsNodes().isNotEmpty() && run {
                onNode(share).performClick()
                s.onActivity { a ->
                    val chooser = shadowOf(a).nextStartedActivity
                    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
                    // The chooser wraps an ACTION_SEND whose EXTRA_STREAM carries the PNG's
                    // content URI.
                    val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
                    assertEquals(Intent.ACTION_SEND to "image/png", send.action to send.type)
                    val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
                    // The URI's authority must be the package name followed by .files.
                    assertEquals("content://${a.packageName}.files", "${uri.scheme}://${uri.authority}")
                    // FileProvider's "shared" root is cache/shared/ (reading through the provider trips on JDK 17's modules)
                    png = File(a.cacheDir, uri.path!!).inputStream().use { BitmapFactory.decodeStream(it) }
                }
                done(png!!)
            }
        }
        // png is set inside onActivity on every pass that reaches done, so it is non-null once
        // waitUntil returns.
        return png!!
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun birthdayCardOfAMemberTakesThePickedPhotoAndThePalette() {
        // The palette is stored before launch, so the screen opens with it and the background
        // check below can expect green to dominate.
        Repo.updateSettings { it.copy(palette = "verde") }
        val s = app.launch("artBirthday/m1")
        compose.onNodeWithText("Escolher foto").performScrollTo().performClick()
        // The picker is answered with Color.RED, and the share check then waits for a strongly red
        // pixel where the photo is drawn.
        s.answerPhotoPicker(Color.RED)
        val art = compose.shareUntil(s) { Color.red(it.getPixel(540, 730)) > 200 }
        // The birthday art is 1080x1920, and the sampled background pixel must be mostly green to
        // match the verde palette.
        assertEquals(1080 to 1920, art.width to art.height)
        val bg = art.getPixel(200, 1000)
        assertTrue(Color.green(bg) > Color.red(bg) && Color.green(bg) > Color.blue(bg))
        // The member's photo field now holds the path of a file that exists on disk.
        assertTrue(File(Repo.member("m1")!!.photo!!).exists())
        compose.onNodeWithText("Trocar foto").assertExists()
    }

    /**
     * No native graphics here, since this test checks only settings and texts, not pixels.
     */
    @Test fun paletteAndFontPicksPersistAndRestore() {
        app.launch("tab/ARTS")
        compose.onNodeWithText("Cores e fontes").performClick()
        compose.onNodeWithText("Vinho").performClick()
        // The interaction is kept here and clicked later, after the picks have been checked.
        val restore = compose.onNodeWithText("Restaurar padrão").performScrollTo()
        // The second AVISOS node is the one whose click sets titleFont to poppins, as the
        // assertion below shows.
        compose.onAllNodesWithText("AVISOS")[1].performClick()
        assertEquals("vinho" to "poppins", Repo.settings.value.let { it.palette to it.titleFont })
        compose.onNodeWithText("Vinho · Great Vibes · Poppins").assertExists()
        restore.performClick()
        // Restaurar padrão resets both the palette and the title font, giving azul and montserrat.
        assertEquals("azul" to "montserrat", Repo.settings.value.let { it.palette to it.titleFont })
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun noticesCardWithTwoNotices() {
        Repo.updateSettings { it.copy(palette = "vinho") }
        val s = app.launch("tab/ARTS")
        // Two notices are added. The first keeps the default MEGAFONE icon, and the second is
        // switched to Louvor, which is stored as MUSICA.
        repeat(2) { compose.onNodeWithText("Adicionar aviso").performScrollTo().performClick() }
        compose.onAllNodesWithText("Linha de cima")[0].performScrollTo().performTextInput("Sábado")
        compose.onAllNodesWithText("Linha principal")[0].performScrollTo().performTextInput("Culto de oração")
        compose.onAllNodesWithText("Louvor")[1].performScrollTo().performClick()
        compose.onAllNodesWithText("Linha principal")[1].performScrollTo().performTextInput("Ensaio do coral")
        // Repo.notices keeps the order of addition, with an empty top line where none was typed.
        assertEquals(listOf(Notice(NoticeIcon.MEGAFONE, "Sábado", "Culto de oração"),
            Notice(NoticeIcon.MUSICA, "", "Ensaio do coral")), Repo.notices.value)
        compose.onNodeWithText("Compartilhar").performScrollTo()
        // The accent colour is resolved from the current settings, so it follows the vinho palette
        // chosen above.
        val accent = ArtPalettes.resolve(Repo.settings.value).accent
        // Two cards (the second drawn once its text came last) share the space between 525 and 1185;
        // their icon slots are in the accent colour.
        val art = compose.shareUntil(s) { it.getPixel(60, 700) == accent && it.getPixel(60, 1050) == accent }
        // The notices art is 1080x1350, and one more accent sample sits above the two cards.
        assertEquals(1080 to 1350, art.width to art.height)
        assertEquals(accent, art.getPixel(540, 474))
    }
}
