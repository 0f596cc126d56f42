/*
 * Draws the agenda header inside a lazy list item: a title, a month and year label, and two arrow
 * buttons that move a shared week-start value back or forward by 7. The caller owns weekStartEpoch
 * and supplies days; the buttons only write the state, which recomposes whatever reads it.
 */
package br.org.daltetra.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.org.daltetra.app.data.Fmt

import java.time.LocalDate

/**
 * days needs at least four entries because index 3 is read; fewer throws
 * IndexOutOfBoundsException.
 */
@Composable
internal fun LazyItemScope.AgendaItemContent(
    weekStartEpoch: MutableLongState,
    days: List<LocalDate>,
) {
    Row(Modifier.padding(start = 20.dp, top = 20.dp, end = 12.dp, bottom = 16.dp), Arrangement.Start, Alignment.CenterVertically) {
        // Weight 1f lets the text fill the width left over, pinning both buttons to the row's end.
        Column(Modifier.weight(1f)) {
            Text("Agenda", style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.primary)
            // Month and year are taken from the middle day of the shown week
            Text("${Fmt.monthLong(days[3].monthValue)} de ${days[3].year}", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // No bound is checked, so 19000 becomes 18993.
        IconButton(onClick = { weekStartEpoch.longValue -= 7L }) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null) }
        IconButton(onClick = { weekStartEpoch.longValue += 7L }) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) }
    }
}
