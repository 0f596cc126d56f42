/*
 * Picks the section heading for the selected day: the literal "Hoje" when it equals `today`,
 * otherwise the text from `Fmt.friendly`, shown with fixed padding.
 */
package br.org.daltetra.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.org.daltetra.app.data.Fmt

import java.time.LocalDate

/** Rótulo "Hoje"/data amigável do dia selecionado. */
@Composable
fun AgendaSelectedLabel(selected: LocalDate, today: LocalDate) {
    SectionLabel(
        if (selected == today) "Hoje" else Fmt.friendly(selected),
        Modifier.padding(start = 20.dp, top = 22.dp, end = 20.dp, bottom = 10.dp),
    )
}
