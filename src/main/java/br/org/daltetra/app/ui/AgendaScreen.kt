/*
 * Shows a week-by-week agenda built from Repo's event stream: a week header with arrows, a
 * seven-day picker that marks days with events, the selected day's events, upcoming events and up
 * to ten past ones, plus a button that opens the new-event route. The displayed week and the
 * selected day are kept as epoch-day longs in rememberSaveable, and the three event lists are
 * rebuilt from the collected events on every recomposition. EventCard draws one event with a
 * colored accent bar, and formatTime shortens the stored time text for its label. Tapping any card
 * calls nav.open with that event's id route.
 */
package br.org.daltetra.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.org.daltetra.app.data.ChurchEvent
import br.org.daltetra.app.data.Fmt
import br.org.daltetra.app.data.PT_BR
import br.org.daltetra.app.data.Repo
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

/**
 * Palette for cards that are not faded; EventCard picks an entry from the event id's hash, so a
 * given id always gets the same color.
 */
private val accentColors = listOf(
    Color(0xFF1E88E5), Color(0xFF0D2C6B), Color(0xFFC25E00), Color(0xFF0B6B4F)
)

@Composable
fun AgendaScreen(nav: Nav) {
    // collectAsState recomposes the screen each time Repo.events emits a new list.
    val events by Repo.events.collectAsState()
    // Captured once by remember, so while this composition lives, today stays the date it had when
    // the screen was first composed.
    val today = remember { LocalDate.now() }
    // Navegação da agenda (semana exibida + dia selecionado) sobrevive à
    // rotação/morte de processo — usa rememberSaveable via epoch-day.
    var weekStartEpoch by rememberSaveable {
        // previousOrSame(SUNDAY) makes weeks run Sunday to Saturday: a Wednesday steps back three
        // days, and a Sunday maps to itself.
        mutableLongStateOf(today.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY)).toEpochDay())
    }
    // The selected day is independent of the displayed week, so paging weeks can leave the
    // selection outside the seven visible days.
    var selectedEpoch by rememberSaveable { mutableLongStateOf(today.toEpochDay()) }
    // Both dates are rebuilt from the saved longs on each recomposition, so changing either long
    // is enough to move the view.
    val weekStart = LocalDate.ofEpochDay(weekStartEpoch)
    val selected = LocalDate.ofEpochDay(selectedEpoch)
    val days = (0..6).map { weekStart.plusDays(it.toLong()) }
    // Events whose localDate is null get no dot; the set is rebuilt only when the events value
    // changes, not when weeks are paged.
    val eventDays = remember(events) { events.mapNotNull { it.localDate }.toSet() }

    val onSelected = events.filter { it.localDate == selected }
    // A null date falls back to LocalDate.MIN, which keeps undated events out of upcoming and puts
    // them in past; Repo's order is kept.
    val upcoming = events.filter { (it.localDate ?: LocalDate.MIN) >= today }
    // The list is reversed before take(10), so the ten kept are the last ten of Repo's order,
    // shown last-first.
    val past = events.filter { (it.localDate ?: LocalDate.MIN) < today }.reversed().take(10)

    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().statusBarsPadding(),
            contentPadding = PaddingValues(bottom = 100.dp)
        ) {
            item {
                // Cabeçalho da semana com navegação para a semana anterior/seguinte
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Stepping by exactly 7 keeps weekStart on a Sunday, since it started on one.
                    IconButton(onClick = { weekStartEpoch -= 7 }) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, null)
                    }
                    val first = days.first()
                    val last = days.last()
                    // Only the last day's month and year are printed, so a week running from the
                    // 29th to the 4th shows "29 – 4" followed by the later month and year.
                    Text(
                        "${first.dayOfMonth} – ${last.dayOfMonth} ${Fmt.monthShort(last.monthValue).uppercase(PT_BR)} ${last.year}",
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium
                    )
                    IconButton(onClick = { weekStartEpoch += 7 }) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null)
                    }
                }
            }
            item {
                // Seletor de dia da semana; marca os dias que têm eventos
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    days.forEach { day ->
                        val isSelected = day == selected
                        // weight(1f) splits the row evenly across the seven days; clip comes
                        // before background so the highlight is rounded, and padding comes after
                        // clickable so the whole padded cell reacts to taps.
                        Column(
                            Modifier.weight(1f)
                                .clip(RoundedCornerShape(12.dp))
                                .background(if (isSelected) Brand.Blue else Color.Transparent)
                                .clickable { selectedEpoch = day.toEpochDay() }
                                .padding(vertical = 8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Selection wins over today: the selected day is white on blue, today
                            // is blue text when not selected.
                            val color = when {
                                isSelected -> Color.White
                                day == today -> Brand.Blue
                                else -> MaterialTheme.colorScheme.onSurface
                            }
                            Text(Fmt.weekdayShort(day), color = color, style = MaterialTheme.typography.labelSmall)
                            Text("${day.dayOfMonth}", color = color, style = MaterialTheme.typography.titleMedium)
                            // The dot switches to white when its day is selected so it stays
                            // visible on the blue background.
                            if (day in eventDays) Box(
                                Modifier.size(5.dp).clip(RoundedCornerShape(50))
                                    .background(if (isSelected) Color.White else Brand.Blue)
                            )
                        }
                    }
                }
            }
            // Section label reads HOJE for today, otherwise weekday, day and upper-cased short
            // month of the selected date.
            item {
                Text(
                    if (selected == today) "HOJE"
                    else "${Fmt.weekdayShort(selected)}, ${selected.dayOfMonth} ${Fmt.monthShort(selected.monthValue).uppercase(PT_BR)}",
                    Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.labelMedium
                )
            }

            if (onSelected.isEmpty()) item {
                Text(
                    "Nenhum evento neste dia.",
                    Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // Keys carry a section prefix because one event can appear both here and under
            // upcoming or past, and LazyColumn keys must be unique across the whole list.
            items(onSelected, key = { "sel-${it.id}" }) { ev ->
                EventCard(ev, Modifier.padding(horizontal = 16.dp, vertical = 5.dp), onClick = { nav.open("event/${ev.id}") })
            }

            item {
                Text(
                    "PRÓXIMOS EVENTOS",
                    Modifier.padding(start = 16.dp, end = 16.dp, top = 20.dp, bottom = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.labelMedium
                )
            }
            // Upcoming always shows its header, with this placeholder when nothing is dated today
            // or later.
            if (upcoming.isEmpty()) item {
                Text(
                    "Nenhum evento futuro.",
                    Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            items(upcoming, key = { "up-${it.id}" }) { ev ->
                EventCard(ev, Modifier.padding(horizontal = 16.dp, vertical = 5.dp), onClick = { nav.open("event/${ev.id}") })
            }

            // Unlike the other sections, past events get neither a header nor a placeholder when
            // there are none.
            if (past.isNotEmpty()) {
                item {
                    Text(
                        "EVENTOS PASSADOS",
                        Modifier.padding(start = 16.dp, end = 16.dp, top = 20.dp, bottom = 8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = FontWeight.ExtraBold,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
                items(past, key = { "past-${it.id}" }) { ev ->
                    EventCard(ev, Modifier.padding(horizontal = 16.dp, vertical = 5.dp), faded = true, onClick = { nav.open("event/${ev.id}") })
                }
            }
        }
        // Drawn over the list inside the Box at the bottom end; the list's 100.dp bottom content
        // padding lets the last card scroll clear of it.
        ExtendedFloatingActionButton(
            text = { Text("NOVO EVENTO", fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.labelMedium) },
            icon = { Icon(Icons.Default.Add, null) },
            onClick = { nav.open("event/new") },
            modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp),
            containerColor = Brand.Blue, contentColor = Color.White, shape = RoundedCornerShape(18.dp)
        )
    }
}

@Composable
fun EventCard(e: ChurchEvent, modifier: Modifier = Modifier, faded: Boolean = false, onClick: () -> Unit) {
    // Faded cards use the outline color. Otherwise the hash is masked with 0x7FFFFFFF to clear the
    // sign bit so the remainder is never negative: a hash of -5 becomes 2147483643, and 2147483643
    // % 4 picks index 3.
    val accent = if (faded) MaterialTheme.colorScheme.outline
    else accentColors[(e.id.hashCode() and 0x7FFFFFFF) % accentColors.size]
    AppCard(modifier.clickable(onClick = onClick), contentPadding = PaddingValues(0.dp)) {
        // IntrinsicSize.Min gives the row the text column's height, which is what the accent bar's
        // fillMaxHeight fills.
        Row(Modifier.height(IntrinsicSize.Min)) {
            // Padding is applied before width and fillMaxHeight, so the 4.dp bar sits 14.dp in
            // from the start and from the top and bottom edges.
            Box(Modifier.padding(vertical = 14.dp).padding(start = 14.dp).width(4.dp).fillMaxHeight().clip(RoundedCornerShape(2.dp)).background(accent))
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                val date = e.localDate
                // listOfNotNull drops a missing date or time, so the " · " separator appears only
                // when both labels exist, and the line is empty when neither does.
                val dateLabel = date?.let { "${Fmt.weekdayShort(it)}, ${it.dayOfMonth} ${Fmt.monthShort(it.monthValue).uppercase(PT_BR)}" }
                // A blank time adds no label, so formatTime never sees an empty string from here.
                val timeLabel = e.time.takeIf { it.isNotBlank() }?.let { formatTime(it) }
                Text(
                    listOfNotNull(dateLabel, timeLabel).joinToString(" · "),
                    color = accent, style = MaterialTheme.typography.labelMedium
                )
                Text(
                    e.title,
                    color = if (faded) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleSmall
                )
                // Place and creator lines are shown only when their text is not blank.
                if (e.place.isNotBlank()) Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.LocationOn, null, Modifier.size(14.dp), MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.width(4.dp))
                    Text(e.place, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                if (e.createdBy.isNotBlank()) Text("Criado por ${e.createdBy}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * A time ending in ":00" loses it and gains "H", so "19:00" becomes "19H"; otherwise each colon
 * becomes "H", so "19:30" becomes "19H30".
 */
fun formatTime(t: String): String =
    if (t.endsWith(":00")) "${t.removeSuffix(":00")}H" else t.replace(":", "H")
