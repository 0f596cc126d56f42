/*
 * Draws a card holding one tappable cell per date in `days`, laid out in a single row. Each cell
 * shows the weekday, the day number and a small event dot. A tap only writes the cell's epoch day
 * into `selectedEpoch`; the highlight is read from `selected`, so it moves only when the caller
 * passes a new date back in.
 */
package br.org.daltetra.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.org.daltetra.app.data.Fmt

import java.time.LocalDate

/** Faixa de dias selecionáveis com marcador de eventos. */
@Composable
fun AgendaDaysStrip(
    days: List<LocalDate>, selected: LocalDate,
    selectedEpoch: MutableLongState, today: LocalDate, eventDays: Set<LocalDate>,
) {
    AppCard(Modifier.padding(horizontal = 16.dp), PaddingValues(8.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top) {
            // Every cell gets weight 1f, so all cells share the row width equally and get narrower
            // as the list grows; an empty list leaves an empty card.
            days.forEach { d ->
                val on = d == selected
                Column(
                    Modifier.weight(1f).clip(RoundedCornerShape(14.dp))
                        .background(if (on) MaterialTheme.colorScheme.primary else Color.Transparent)
                        .clickable { selectedEpoch.longValue = d.toEpochDay() }
                        .padding(vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    // On the selected cell the weekday uses a fixed light blue instead of a theme
                    // colour.
                    Text(Fmt.weekdayShort(d),
                        color = if (on) Color(0xFF9FC4F5) else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium)
                    Spacer(Modifier.height(4.dp))
                    Text(d.dayOfMonth.toString(),
                        color = when {
                            // Selection is checked before today, so when today is selected its
                            // number uses onPrimary, and the secondary colour marks today only
                            // while it is unselected.
                            on -> MaterialTheme.colorScheme.onPrimary
                            d == today -> MaterialTheme.colorScheme.secondary
                            else -> MaterialTheme.colorScheme.onSurface
                        },
                        fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = montserrat)
                    Spacer(Modifier.height(4.dp))
                    // The 5dp dot keeps its space even when transparent, so days with and without
                    // events stay aligned vertically.
                    Box(Modifier.size(5.dp).clip(CircleShape).background(
                        when {
                            // An event day that is selected gets an onPrimary dot so it stays
                            // visible on the primary background.
                            d in eventDays && on -> MaterialTheme.colorScheme.onPrimary
                            d in eventDays -> MaterialTheme.colorScheme.secondary
                            else -> Color.Transparent
                        }))
                }
            }
        }
    }
}
