/*
 * Exercises the home tab, birthday list, member card and member editor through Compose on a fixed
 * 360×760 dp screen. Each test seeds Repo directly and launches MainActivity through AppRule,
 * often at a route such as tab/BIRTHDAYS or member/t1. It then checks both the visible text and
 * what Repo holds afterwards. Dates come from the real current day, so birth years are pinned to
 * 1990 and expected ages and week ranges are computed from today. The photo test reads actual
 * pixels, so it runs in native graphics mode.
 */
package br.org.daltetra.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import br.org.daltetra.app.data.ChurchEvent
import br.org.daltetra.app.data.Fmt
import br.org.daltetra.app.data.Member
import br.org.daltetra.app.data.Notice
import br.org.daltetra.app.data.NoticeIcon
import br.org.daltetra.app.data.PT_BR
import br.org.daltetra.app.data.Repo
import java.time.DayOfWeek
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Jobs 3-6: home tab, birthdays list, member card, add / edit / delete a member and its photo. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp")
class MembersTest {
    private val app = AppRule()
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(app).around(compose)
    /**
     * Taken once per test instance; every seeded birthday and expected age is relative to it.
     */
    private val today = LocalDate.now()

    /** Leaves only the members the test makes (born on the given day and month of 1990). */
    private fun members(vararg m: Triple<String, LocalDate, List<String>>) {
        // Clears whatever AppRule seeded, so the counts below see only these members. Their ids
        // are t0, t1 and so on by position.
        Repo.members.value.forEach { Repo.deleteMember(it.id) }
        m.forEachIndexed { i, (name, d, dep) -> Repo.upsertMember(Member("t$i", name, d.withYear(1990).toString(), departments = dep)) }
    }
    private fun text(t: String) = compose.onNodeWithText(t)
    /**
     * Counts nodes with this text, so 0 means hidden and 1 means shown once.
     */
    private fun count(t: String) = compose.onAllNodes(hasText(t)).fetchSemanticsNodes().size

    @Test fun homeShowsGreetingBirthdaysEventsAndNotices() {
        members(Triple("Lia Prado", today, emptyList()), Triple("Davi Rocha", today.plusDays(1), emptyList()))
        // Adds an event two days out, which appears on home and opens the event editor when
        // tapped.
        Repo.upsertEvent(ChurchEvent("e1", "Vigília", today.plusDays(2).toString(), "22:00", "Templo", "", true, "Maria Silva"))
        Repo.setNotices(listOf(Notice(NoticeIcon.ORACAO, "Sexta", "Jejum da igreja")))
        app.launch()
        text("Olá, Maria!").assertExists()
        // Born today in 1990, so the age line reads the current year minus 1990.
        text("Completa ${today.year - 1990} anos hoje").assertExists()
        // the rest of the week runs to Saturday
        assertEquals(if (today.dayOfWeek == DayOfWeek.SATURDAY) 0 else 1, count("Davi Rocha"))
        // Scrolls the home list until the notice is composed, which proves it is rendered.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Jejum da igreja"))
        text("Vigília").performClick()
        text("Editar evento").assertExists()
        compose.onNodeWithContentDescription("Voltar").performClick()
        // The birthday-art action and the member row are both reached from home; each back press
        // must return there.
        compose.onNodeWithContentDescription("Criar arte de aniversário").performClick()
        text("Arte de aniversário").assertExists()
        compose.onNodeWithContentDescription("Voltar").performClick()
        text("Lia Prado").performClick()
        text("Membro").assertExists()
    }

    @Test fun birthdaysFilterByMonthSearchAndDepartment() {
        // The first day of next month, so this member falls outside the current month's default
        // list.
        val next = today.plusMonths(1).withDayOfMonth(1)
        members(Triple("João Álvares", today.withDayOfMonth(1), listOf("Coral")),
            Triple("Carla Dias", today.withDayOfMonth(1), listOf("EBD - Escola Bíblica Dominical")),
            Triple("Bruno Melo", next, listOf("EBD - Escola Bíblica Dominical")))
        app.launch("tab/BIRTHDAYS")
        // Only this month's birthdays show at first.
        assertEquals(listOf(1, 1, 0), listOf("João Álvares", "Carla Dias", "Bruno Melo").map(::count))
        // The query, in other case and without accents, still finds the member, so search folds
        // case and diacritics.
        compose.onNode(hasSetTextAction()).performTextReplacement("JOAO alv")
        assertEquals(listOf(1, 0), listOf("João Álvares", "Carla Dias").map(::count))
        compose.onNode(hasSetTextAction()).performTextReplacement("")
        compose.onNode(hasText("EBD") and hasAnySibling(hasText("Todos"))).performClick()
        assertEquals(listOf(0, 1), listOf("João Álvares", "Carla Dias").map(::count))
        val nextChip = Fmt.monthShort(next.monthValue)
        // The month chips form a lazy row that may not have composed next month's chip yet.
        // Scrolling to index monthValue - 1 brings it in, for example index 5 for June.
        compose.onNode(hasScrollToIndexAction() and hasAnyChild(hasText(Fmt.monthShort(today.monthValue)))).performScrollToIndex(next.monthValue - 1)
        text(nextChip).performClick()
        assertEquals(listOf(0, 1), listOf("Carla Dias", "Bruno Melo").map(::count))
        // The summary joins the count, the lowercase month name, the department filter and how
        // many lack a photo. It also shows that the department filter stays on after the month
        // change.
        text("1 aniversariantes em ${Fmt.monthLong(next.monthValue).lowercase(PT_BR)} · EBD · 1 sem foto").assertExists()
        compose.onNodeWithContentDescription("Criar arte de aniversário").performClick()
        text("Arte de aniversário").assertExists()
        text("Bruno Melo").assertExists()
    }

    @Test fun memberCardShowsTheRecordAndAnUnknownIdGoesBack() {
        Repo.upsertMember(Member("t1", "Ana Lúcia Neves", "1990-01-15", "81991234567", "Várzea", "Professora",
            listOf("EBD - Escola Bíblica Dominical", "Coral")))
        app.launch("member/t1")
        // Expects initials from the first two words and the date with the age. The phone is
        // grouped as (81) 9 9123-4567 from its digits, and departments are joined by their short
        // labels.
        listOf("AN", "Ana Lúcia Neves", "15/01/1990 · ${Member("", "", "1990-01-15").ageOn(today)} anos", "(81) 9 9123-4567",
            "Várzea", "Professora", "EBD · Coral").forEach { text(it).assertExists() }
        text("Editar").performClick()
        text("Editar membro").assertExists()
        compose.onNodeWithContentDescription("Voltar").performClick()
        text("Criar arte").performClick()
        text("Arte de aniversário").assertExists()
        // Routing to an unknown id must leave the card and show home.
        Repo.pendingRoute.value = "member/nobody"
        compose.waitForIdle()
        text("Olá, Maria!").assertExists()
    }

    @Test fun addEditAndDeleteAMember() {
        members()
        val birth = today.withDayOfMonth(1).withYear(1991)
        app.launch("tab/BIRTHDAYS")
        compose.onNodeWithContentDescription("Cadastrar membro").performClick()
        // Saving an empty form must show the name error on screen.
        text("Salvar").performClick()
        text("Informe o nome.").assertIsDisplayed()
        text("Nome completo").performTextReplacement("Rita Gomes")
        // 31 February is rejected and nothing is saved.
        text("Data de nascimento (dd/mm/aaaa)").performTextReplacement("31/02/1991")
        text("Salvar").performClick()
        text("Data de nascimento inválida. Use dd/mm/aaaa.").assertExists()
        assertEquals(0, Repo.members.value.size)
        text("Data de nascimento (dd/mm/aaaa)").performTextReplacement(Fmt.brDate(birth))
        text("Telefone").performTextReplacement("81 3333-4444")
        // The department chip lies below the fold.
        text("Coral").performScrollTo().performClick()
        text("Salvar").performClick()
        val m = Repo.members.value.single()
        // The phone is stored as typed, not reduced to digits.
        assertEquals(listOf("Rita Gomes", birth.toString(), "81 3333-4444", "[Coral]"),
            listOf(m.name, m.birth, m.phone, m.departments.toString()))
        text("Rita Gomes").performClick()
        text("Profissão").performTextReplacement("Médica")
        text("Salvar").performClick()
        // Editing keeps the id and every other field.
        assertEquals(m.copy(occupation = "Médica"), Repo.member(m.id))
        text("Rita Gomes").performClick()
        text("Excluir membro").performScrollTo().performClick()
        // Cancel on the confirm dialog leaves the member in place; only the second attempt
        // confirms.
        text("Cancelar").performClick()
        text("Excluir membro").performScrollTo().performClick()
        text("Excluir").performClick()
        // Once the last member is gone, the list shows its empty state.
        assertEquals(0, Repo.members.value.size)
        text("Ninguém por aqui").assertExists()
    }

    /** The colour the window shows at the middle of the node with this description. */
    private fun pixel(scenario: ActivityScenario<MainActivity>, description: String): Int {
        // The centre of the node's bounds in window coordinates, which match the decor view's
        // bitmap.
        val c = compose.onNodeWithContentDescription(description).fetchSemanticsNode().boundsInWindow.center
        var px = 0
        // The colour leaves the onActivity block through px.
        scenario.onActivity { a ->
            val v = a.window.decorView
            // Draws the whole decor view into a fresh ARGB bitmap and samples the one pixel at
            // that centre.
            px = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }.getPixel(c.x.toInt(), c.y.toInt())
        }
        return px
    }

    /** A new member's photo waits for the save; a new one for a saved member replaces the same file. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun aPickedPhotoShowsAndARemovedOneGoes() {
        val scenario = app.launch("memberEdit/new")
        // Polls until the pixel matches the colour asked for: red above 200 only when red is
        // expected, and blue above 200 only when blue is expected. runCatching turns a missing
        // node into a retry while the image loads.
        fun shows(color: Int, description: String) = compose.waitUntil(5000) {
            runCatching { pixel(scenario, description) }.getOrNull()
                ?.let { Color.red(it) > 200 == (color == Color.RED) && Color.blue(it) > 200 == (color == Color.BLUE) } == true
        }
        fun pick(color: Int, description: String) {
            text("Escolher foto").performClick()
            scenario.answerPhotoPicker(color)
            shows(color, description)
        }
        text("Nome completo").performTextReplacement("Rita Gomes")
        text("Data de nascimento (dd/mm/aaaa)").performTextReplacement("05/07/1991")
        // Before the save, the preview node's description is just Foto.
        pick(Color.RED, "Foto")
        text("Salvar").performClick()
        val id = Repo.members.value.single { it.name == "Rita Gomes" }.id
        // Opens the editor for the saved member by route; its photo is now described with the
        // first name.
        Repo.pendingRoute.value = "memberEdit/$id"
        shows(Color.RED, "Foto de Rita")
        pick(Color.BLUE, "Foto de Rita")
        // Removing the photo clears it in Repo, and the avatar falls back to the initials.
        text("Remover foto").performClick()
        assertNull(Repo.member(id)!!.photo)
        text("RG").assertExists()
    }
}
