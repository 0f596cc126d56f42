/*
 * These Robolectric tests drive the agenda tab through its compose tree on a 360x760 dp screen.
 * One creates an event a week ahead through the editor and follows it from the upcoming list to
 * its day in the next week. The other edits a seeded event through each validation message and
 * then deletes it after a cancelled first attempt. Both check the visible texts and what Repo
 * holds after each save.
 */
package br.org.daltetra.app

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import br.org.daltetra.app.data.ChurchEvent
import br.org.daltetra.app.data.Fmt
import br.org.daltetra.app.data.PT_BR
import br.org.daltetra.app.data.Repo
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs 7 and 8: the agenda's week view and the event editor. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp")
class AgendaTest {
    private val app = AppRule()
    private val compose = createEmptyComposeRule()
    /**
     * RuleChain puts AppRule outside the compose rule, so AppRule's setup runs first and its
     * teardown last. The empty compose rule then attaches to the activity that app.launch starts.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(app).around(compose)
    /**
     * Read once per test instance, and every date in the tests is derived from it.
     */
    private val today = LocalDate.now()
    private fun text(t: String) = compose.onNodeWithText(t)
    /**
     * Counts every matching node. It is used where a title must appear once on one screen and
     * twice on another.
     */
    private fun count(t: String) = compose.onAllNodes(hasText(t)).fetchSemanticsNodes().size

    @Test fun aNewEventShowsOnItsDayAndInTheUpcomingList() {
        val day = today.plusWeeks(1)
        app.launch("tab/AGENDA")
        // useUnmergedTree is needed because the button merges its label into the clickable node in
        // the default tree.
        compose.onNodeWithText("NOVO EVENTO", useUnmergedTree = true).performClick()
        text("Novo evento").assertExists()
        text("Título").performTextReplacement("Culto de Jovens")
        text("Data (dd/mm/aaaa)").performTextReplacement(Fmt.brDate(day))
        text("Horário (HH:mm)").performTextReplacement("19:30")
        text("Local").performTextReplacement("Templo")
        text("Salvar").performClick()
        // single() fails if saving stored no event or more than one. The date typed as dd/mm/aaaa
        // is kept in ISO form, as LocalDate.toString gives it.
        val e = Repo.events.value.single()
        assertEquals(listOf("Culto de Jovens", day.toString(), "19:30", "Maria Silva"), listOf(e.title, e.date, e.time, e.createdBy))
        // The empty-day message together with a single title shows the new event is listed only
        // among upcoming events, not under the selected day.
        text("Nenhum evento neste dia.").assertExists()
        assertEquals(1, count("Culto de Jovens"))
        // next week, then the event's day
        val sunday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY))
        // Builds the week header from the Sunday's day number and the Saturday's day, month and
        // year. A week that crosses a month end is therefore labelled with the later month.
        val label = { s: LocalDate -> "${s.dayOfMonth} – ${s.plusDays(6).dayOfMonth} ${Fmt.monthShort(s.plusDays(6).monthValue).uppercase(PT_BR)} ${s.plusDays(6).year}" }
        // Among the clickable siblings of the header, index 1 is the one that moves a week
        // forward, as the next assertion checks.
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasText(label(sunday))))[1].performClick()
        text(label(sunday.plusWeeks(1))).assertExists()
        text("${day.dayOfMonth}").performClick()
        // Once the day is selected, its header shows the weekday, the day and the upper-cased
        // month, and the title appears twice: in that day's list and in the upcoming list.
        text("${Fmt.weekdayShort(day)}, ${day.dayOfMonth} ${Fmt.monthShort(day.monthValue).uppercase(PT_BR)}").assertExists()
        assertEquals(2, count("Culto de Jovens"))
    }

    @Test fun anEventIsEditedKeepingItsAuthorAndDeletedAfterConfirming() {
        val day = today.plusDays(2)
        // Seeded with an author other than the signed-in user, so a later save must keep createdBy
        // rather than rewrite it.
        val e = ChurchEvent("e1", "Santa Ceia", day.toString(), "18:00", "Templo", "", true, "Pr. Paulo")
        Repo.upsertEvent(e)
        app.launch("tab/AGENDA")
        text("Santa Ceia").performClick()
        text("Editar evento").assertExists()
        // A title of only spaces is refused, so blank text counts as empty.
        text("Título").performTextReplacement(" ")
        text("Salvar").performClick()
        text("Informe o título do evento.").assertExists()
        text("Título").performTextReplacement("Ceia do Senhor")
        // A day that April does not have is refused with the date message rather than rolled over
        // into May.
        text("Data (dd/mm/aaaa)").performTextReplacement("31/04/2030")
        text("Salvar").performClick()
        text("Data inválida. Use dd/mm/aaaa.").assertExists()
        text("Data (dd/mm/aaaa)").performTextReplacement("09/01/27") // not 1927
        text("Salvar").performClick()
        // Repo still equals the seeded event, so the two-digit year above was refused and nothing
        // was written.
        assertEquals(e, Repo.event("e1"))
        text("Data (dd/mm/aaaa)").performTextReplacement(Fmt.brDate(day))
        text("Salvar").performClick()
        // copy compares every field, so only the title changed and the author, date and time were
        // kept.
        assertEquals(e.copy(title = "Ceia do Senhor"), Repo.event("e1"))
        text("Ceia do Senhor").performClick()
        text("Criado por Pr. Paulo").assertExists()
        text("Excluir evento").performScrollTo().performClick()
        // Cancelling the confirm dialog must leave the event in place. The second attempt confirms
        // with Excluir.
        text("Cancelar").performClick()
        text("Excluir evento").performScrollTo().performClick()
        text("Excluir").performClick()
        assertEquals(emptyList<ChurchEvent>(), Repo.events.value)
        text("Nenhum evento futuro.").assertExists()
    }
}
