/*
 * Shows the form for one agenda event, either a new one (null id) or one already in Repo.events.
 * If the id matches no event, the screen goes back instead of drawing anything. Form values live
 * in saveable state keyed by id. save() checks the title and date, writes a ChurchEvent through
 * Repo.upsertEvent and leaves the screen. The delete button opens a confirmation dialog that calls
 * Repo.deleteEvent and also leaves.
 */
package br.org.daltetra.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import br.org.daltetra.app.data.ChurchEvent
import br.org.daltetra.app.data.Fmt
import br.org.daltetra.app.data.Repo
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

/** Evento da agenda (rota event/ID ou event/new). */
@Composable
fun EventEditorScreen(id: String?, nav: Nav) {
    // The list is collected as state, so if the event disappears while the screen is open, the
    // next recomposition reaches the early return below.
    val events by Repo.events.collectAsState()
    val existing = id?.let { i -> events.firstOrNull { it.id == i } }
    // The return comes before any state is remembered. LaunchedEffect is keyed on id, so
    // nav.back() is launched once for that id, not on every recomposition.
    if (id != null && existing == null) {
        LaunchedEffect(id) { nav.back() }
        return
    }
    // Fields are seeded from the stored event only on first composition for this id. They survive
    // configuration changes, and later Repo updates do not overwrite what the user typed.
    var title by rememberSaveable(id) { mutableStateOf(existing?.title ?: "") }
    // A new event starts with today's date, in the same text form the parser below accepts.
    var date by rememberSaveable(id) { mutableStateOf(Fmt.brDate(existing?.localDate ?: LocalDate.now())) }
    var time by rememberSaveable(id) { mutableStateOf(existing?.time ?: "") }
    var place by rememberSaveable(id) { mutableStateOf(existing?.place ?: "") }
    var description by rememberSaveable(id) { mutableStateOf(existing?.description ?: "") }
    var inNotices by rememberSaveable(id) { mutableStateOf(existing?.includeInNotices ?: true) }
    // Plain remember is used here, so the error message and an open delete dialog do not survive a
    // configuration change, unlike the fields.
    var error by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }

    fun save() {
        val day = runCatching {
            // The pattern "d/M/uuuu" accepts both "5/3/2025" and "05/03/2025". STRICT rejects
            // impossible days such as "31/02/2025" instead of moving them to a valid date. Any
            // parse exception turns into null.
            LocalDate.parse(date.trim(), DateTimeFormatter.ofPattern("d/M/uuuu").withResolverStyle(ResolverStyle.STRICT))
        }.getOrNull()
        // The title is checked first, so only one message shows at a time. A blank title hides a
        // bad date until the title is fixed.
        error = when {
            title.isBlank() -> "Informe o título do evento."
            day == null -> "Data inválida. Use dd/mm/aaaa."
            else -> null
        }
        // Checking day == null again lets the compiler treat day as non-null below.
        if (error != null || day == null) return
        // An existing event keeps its id and creator. The date is stored as LocalDate.toString(),
        // which is ISO text such as "2025-03-05", not the dd/mm form the user typed.
        Repo.upsertEvent(ChurchEvent(
            id = existing?.id ?: Repo.newEventId(), title = title.trim(), date = day.toString(),
            time = time.trim(), place = place.trim(), description = description.trim(),
            includeInNotices = inNotices,
            createdBy = existing?.createdBy ?: Repo.settings.value.userName,
        ))
        // The screen leaves only after a successful upsert. A validation error keeps the user on
        // the form.
        nav.back()
    }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).imePadding()) {
        BackHeader(if (existing == null) "Novo evento" else "Editar evento", nav)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Field("Título", title) { title = it }
            Field("Data (dd/mm/aaaa)", date, KeyboardType.Number) { date = it }
            Field("Horário (HH:mm)", time, KeyboardType.Number) { time = it }
            Field("Local", place) { place = it }
            Field("Descrição", description, singleLine = false) { description = it }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Incluir nos avisos", Modifier.weight(1f))
                Switch(checked = inNotices, onCheckedChange = { inNotices = it })
            }
            // The creator line appears only when editing an event whose createdBy is not blank.
            existing?.createdBy?.takeIf { it.isNotBlank() }?.let {
                Text("Criado por $it", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (existing != null) TextButton(onClick = { confirmDelete = true }) {
                Text("Excluir evento", color = MaterialTheme.colorScheme.error)
            }
        }
        // The Save button sits outside the scrolling column, so it stays pinned above the
        // navigation bar while the fields scroll.
        Button(onClick = { save() }, Modifier.navigationBarsPadding().padding(16.dp).fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(14.dp)) { Text("Salvar") }
    }
    // existing is checked again so the dialog's lambdas can use it as non-null. Confirming deletes
    // the event and then goes back.
    if (confirmDelete && existing != null) AlertDialog(
        onDismissRequest = { confirmDelete = false },
        title = { Text("Excluir ${existing.title}?") },
        text = { Text("O evento sai da agenda deste aparelho e da nuvem.") },
        confirmButton = { TextButton(onClick = { confirmDelete = false; Repo.deleteEvent(existing.id); nav.back() }) { Text("Excluir") } },
        dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancelar") } },
    )
}
