/*
 * Builds the Home tab from four Repo flows: settings, members, events and notices. On each
 * composition it works out today's birthdays, the remaining birthdays up to Saturday, and up to
 * three upcoming events. These are laid out as labelled sections in one LazyColumn, and each
 * section shows a muted line when it is empty. Tapping a card routes through nav.open with string
 * routes such as "member/ID".
 */
package br.org.daltetra.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.org.daltetra.app.data.Fmt
import br.org.daltetra.app.data.Member
import br.org.daltetra.app.data.Repo
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

/** Aba Início: saudação, aniversariantes de hoje e da semana, próximos eventos e avisos. */
@Composable
fun HomeScreen(nav: Nav) {
    val settings by Repo.settings.collectAsState()
    val members by Repo.members.collectAsState()
    val events by Repo.events.collectAsState()
    val notices by Repo.notices.collectAsState()
    // Remembered once, so the date stays fixed while this composable remains in composition, even
    // across midnight.
    val today = remember { LocalDate.now() }
    val todays = members.filter { it.isBirthday(today) }
    // O resto da semana (domingo a sábado): de amanhã até sábado.
    val saturday = today.with(TemporalAdjusters.nextOrSame(DayOfWeek.SATURDAY))
    // generateSequence has no end, and takeWhile is what bounds it. Results are ordered by day,
    // then by member order within each day, and each entry pairs the date with the member.
    val week = generateSequence(today.plusDays(1)) { it.plusDays(1) }.takeWhile { it <= saturday }
        .flatMap { d -> members.filter { it.isBirthday(d) }.map { d to it } }.toList()
    // An event whose localDate is null maps to LocalDate.MIN and is dropped. take(3) keeps the
    // first three in the order Repo.events supplies, with no sorting here.
    val upcoming = events.filter { (it.localDate ?: LocalDate.MIN) >= today }.take(3)
    val pad = Modifier.padding(horizontal = 16.dp)

    LazyColumn(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding(),
        contentPadding = PaddingValues(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Column(Modifier.padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 4.dp)) {
                // Only the first word of userName is shown; a name without spaces is shown whole.
                // A blank name falls back to the neutral greeting.
                Text("Olá, ${settings.userName.substringBefore(" ").ifBlank { "irmão(ã)" }}!",
                    color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.headlineMedium)
                Text(Fmt.friendly(today), color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium)
            }
        }
        item { SectionLabel("Aniversariantes de hoje", Modifier.padding(start = 20.dp, top = 12.dp)) }
        if (todays.isEmpty()) item { Muted("Ninguém faz aniversário hoje.") }
        // Keys get a section prefix so they stay unique across the whole LazyColumn, which also
        // holds week and event items.
        items(todays, key = { "today-${it.id}" }) { m ->
            AppCard(pad.clickable { nav.open("member/${m.id}") }, PaddingValues(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    MemberAvatar(m, 48.dp, true)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(m.name, style = MaterialTheme.typography.titleSmall)
                        // When ageOn gives null, a line without the age is shown instead.
                        Text(m.ageOn(today)?.let { "Completa $it anos hoje" } ?: "Faz aniversário hoje",
                            color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
                    }
                    IconButton(onClick = { nav.open("artBirthday/${m.id}") }) {
                        Icon(Icons.Outlined.Image, "Criar arte de aniversário", tint = MaterialTheme.colorScheme.secondary)
                    }
                }
            }
        }
        item { SectionLabel("Ainda nesta semana", Modifier.padding(start = 20.dp, top = 12.dp)) }
        if (week.isEmpty()) item { Muted("Nenhum outro aniversário nesta semana.") }
        // Each pair is split into its date and member. The date is the birthday inside this week,
        // used for the weekday label.
        items(week, key = { "week-${it.second.id}" }) { (d, m) -> WeekRow(d, m) { nav.open("member/${m.id}") } }
        item { SectionLabel("Próximos eventos", Modifier.padding(start = 20.dp, top = 12.dp)) }
        if (upcoming.isEmpty()) item { Muted("Nenhum evento marcado.") }
        items(upcoming, key = { "ev-${it.id}" }) { ev -> EventCard(ev, pad) { nav.open("event/${ev.id}") } }
        item { SectionLabel("Avisos", Modifier.padding(start = 20.dp, top = 12.dp)) }
        if (notices.isEmpty()) item { Muted("Nenhum aviso. Os avisos são editados na aba Artes.") }
        // Notices have no key, so their items are identified by position.
        items(notices) { n ->
            AppCard(pad, PaddingValues(14.dp)) {
                Text(n.icon.label.uppercase(), color = MaterialTheme.colorScheme.secondary,
                    fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                if (n.top.isNotBlank()) Text(n.top, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
                Text(n.main, style = MaterialTheme.typography.titleSmall)
            }
        }
    }
}

/**
 * One row of the "this week" section: a small avatar, the name, and the weekday plus day and month
 * of the birthday date. The whole card is clickable.
 */
@Composable
private fun WeekRow(day: LocalDate, m: Member, onOpen: () -> Unit) {
    AppCard(Modifier.padding(horizontal = 16.dp).clickable(onClick = onOpen), PaddingValues(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            MemberAvatar(m, 40.dp, true)
            Spacer(Modifier.width(12.dp))
            Text(m.name, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            Text("${Fmt.weekdayShort(day)} ${Fmt.dayMonth(day)}", color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * Placeholder text for an empty section, inset 20dp to line up with the section labels.
 */
@Composable
private fun Muted(text: String) {
    Text(text, Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
}
