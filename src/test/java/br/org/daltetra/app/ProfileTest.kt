/*
 * Robolectric Compose tests of the Profile tab and of the art-texts screen that opens from it.
 * Each test launches MainActivity on route "tab/PROFILE" through AppRule, which resets Repo and a
 * synchronous test WorkManager. Tests find controls by their visible labels and then check four
 * things: Repo.settings, Repo.dirty, bitmaps from ArtRenderer, and the state of the birthday
 * unique work.
 */
package br.org.daltetra.app

import android.graphics.Color
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import br.org.daltetra.app.art.ArtRenderer
import br.org.daltetra.app.data.Notice
import br.org.daltetra.app.data.NoticeIcon
import br.org.daltetra.app.data.Repo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Jobs 13 and 15: the art texts screen (texts, logo, leadership photo) and the Profile tab. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileTest {
    private val app = AppRule()
    private val compose = createEmptyComposeRule()
    /**
     * As the outer rule, app runs before() ahead of the compose rule, so the singletons are reset
     * before any activity starts.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    /**
     * Returns the scenario so that pick can answer the photo picker; the "Trocar logo" check
     * confirms the art-texts screen is showing.
     */
    private fun openSettings(): ActivityScenario<MainActivity> = app.launch("tab/PROFILE").also {
        compose.onNodeWithText("Textos das artes").performClick()
        compose.onNodeWithText("Trocar logo").assertExists()
    }

    /**
     * Finds the editable field that shows that label, and scrolls to it first so that off-screen
     * fields can be replaced.
     */
    private fun edit(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(text)

    @Test fun changedArtTextsReachBothArtsAndAreMarkedForSync() {
        openSettings()
        // Kept so that both arts can be rendered once with the old settings and once with the
        // edited ones.
        val before = Repo.settings.value
        edit("Nome 1", "Ev. Jonas Batista")
        edit("Slogan (fim dos avisos)", "Unidos em Cristo")
        val after = Repo.settings.value
        assertEquals("Ev. Jonas Batista" to "Unidos em Cristo", after.coordinatorName to after.slogan)
        // Editing art texts must mark the shared "art_texts" key as dirty for the next sync.
        assertTrue("art_texts" in Repo.dirty("shared"))
        fun birthday(s: br.org.daltetra.app.data.AppSettings) = ArtRenderer.birthday(app.app, s, "Ana Souza", "15 DE JANEIRO", null)
        // sameAs compares pixels, so the edited texts must visibly change the birthday art.
        assertFalse(birthday(before).sameAs(birthday(after)))
        val notices = listOf(Notice(NoticeIcon.MEGAFONE, "Domingo", "Culto às 18h"))
        assertFalse(ArtRenderer.notices(app.app, before, notices).sameAs(ArtRenderer.notices(app.app, after, notices)))
    }

    private fun pick(scenario: ActivityScenario<MainActivity>, button: String, color: Int) {
        compose.onNodeWithText(button).performScrollTo().performClick()
        scenario.answerPhotoPicker(color)
    }

    @Test fun logoPickAndBackToBundledLogoAndLeadershipPhotoPick() {
        val scenario = openSettings()
        pick(scenario, "Trocar logo", Color.RED)
        // The picked image is stored asynchronously, so this polls for the saved path for up to
        // 5000 ms.
        compose.waitUntil(5000) { Repo.settings.value.customLogoPath.isNotBlank() }
        // The picture is solid red, so any interior pixel of the rendered logo shows whether the
        // custom file was used.
        assertEquals(Color.RED, ArtRenderer.logo(app.app, Repo.settings.value, 100)!!.getPixel(5, 5))
        compose.onNodeWithText("Usar a logo padrão").performScrollTo().performClick()
        assertEquals("", Repo.settings.value.customLogoPath)

        pick(scenario, "Trocar foto", Color.BLUE)
        compose.waitUntil(5000) { Repo.settings.value.leadershipPhotoPath.isNotBlank() }
        assertEquals(Color.BLUE, ArtRenderer.leadership(app.app, Repo.settings.value, 100)!!.getPixel(5, 5))
    }

    @Test fun notificationsSwitchCancelsAndReschedulesAndSairLogsOut() {
        app.launch("tab/PROFILE")
        // last() reads the newest entry, because cancelling and rescheduling can leave more than
        // one WorkInfo under this name.
        fun state() = WorkManager.getInstance(app.app).getWorkInfosForUniqueWork("aniversarios-diario").get().last().state
        assertEquals(WorkInfo.State.ENQUEUED, state())
        compose.onNode(isToggleable()).performScrollTo().performClick()
        assertEquals(false to WorkInfo.State.CANCELLED, Repo.settings.value.notificationsEnabled to state())
        compose.onNode(isToggleable()).performScrollTo().performClick()
        assertEquals(true to WorkInfo.State.ENQUEUED, Repo.settings.value.notificationsEnabled to state())

        compose.onNodeWithText("Sair").performScrollTo().performClick()
        compose.onNodeWithText("Bem-vindo").assertExists()
        // The concatenation is empty only if logout clears both the e-mail and the name.
        assertEquals("", Repo.settings.value.userEmail + Repo.settings.value.userName)
    }
}
