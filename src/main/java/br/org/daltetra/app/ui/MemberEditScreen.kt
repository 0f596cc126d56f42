/*
 * Creates or edits one member record and also defines the Field text input that the other editor
 * screens use. It follows the same pattern as the event editor: look the member up by id, go back
 * if missing, and hold saveable form state keyed by id. The photo picker writes to Repo at once
 * for an existing member. For a new member it keeps the bitmap until save() has created the
 * record. Save checks the name and birth date, copies the form into a Member, upserts it, then
 * attaches any pending photo.
 */
package br.org.daltetra.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp
import br.org.daltetra.app.data.Departments
import br.org.daltetra.app.data.Fmt
import br.org.daltetra.app.data.Member
import br.org.daltetra.app.data.MemberImport
import br.org.daltetra.app.data.Repo

/** Cadastro de membro (rota memberEdit/ID ou memberEdit/new). */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MemberEditScreen(id: String?, nav: Nav) {
    val members by Repo.members.collectAsState()
    val existing = id?.let { i -> members.firstOrNull { it.id == i } }
    if (id != null && existing == null) {
        LaunchedEffect(id) { nav.back() }
        return
    }
    var name by rememberSaveable(id) { mutableStateOf(existing?.name ?: "") }
    // A member without a birthDate starts with an empty field.
    var birth by rememberSaveable(id) { mutableStateOf(existing?.birthDate?.let { Fmt.brDate(it) } ?: "") }
    var phone by rememberSaveable(id) { mutableStateOf(existing?.phone ?: "") }
    var neighborhood by rememberSaveable(id) { mutableStateOf(existing?.neighborhood ?: "") }
    var occupation by rememberSaveable(id) { mutableStateOf(existing?.occupation ?: "") }
    var departments by rememberSaveable(id) { mutableStateOf(existing?.departments ?: emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Um membro novo ainda não tem registro: a foto escolhida espera o salvar.
    var newPhoto by remember { mutableStateOf<Bitmap?>(null) }
    // For an existing member the chosen photo is stored straight away, independent of Save, so
    // leaving without saving still keeps the new photo.
    val picker = rememberPhotoPicker("Foto de ${name.ifBlank { "membro" }}") { bmp ->
        if (existing != null) Repo.setMemberPhoto(existing.id, bmp) else newPhoto = bmp
    }

    fun save() {
        // Any text that MemberImport.parseDate cannot turn into a date gives null, which the
        // checks below report.
        val date = MemberImport.parseDate(birth)
        error = when {
            name.isBlank() -> "Informe o nome."
            date == null -> "Data de nascimento inválida. Use dd/mm/aaaa."
            else -> null
        }
        if (error != null || date == null) return
        // Copying onto the existing member keeps every field the form does not touch. A new member
        // starts from a fresh id with empty strings. The birth date is stored as date.toString().
        val m = (existing ?: Member(Repo.newMemberId(), "", "")).copy(
            name = name.trim(), birth = date.toString(), phone = phone.trim(),
            neighborhood = neighborhood.trim(), occupation = occupation.trim(), departments = departments,
        )
        // The upsert must come before setMemberPhoto, so a new member's record exists when its
        // photo is attached.
        Repo.upsertMember(m)
        newPhoto?.let { Repo.setMemberPhoto(m.id, it) }
        nav.back()
    }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).imePadding()) {
        BackHeader(if (existing == null) "Novo membro" else "Editar membro", nav)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AppCard {
                Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                    // A local copy of the delegated state, so the null check also lets the
                    // compiler treat it as non-null for the Image call.
                    val pending = newPhoto
                    if (pending != null) {
                        Image(pending.asImageBitmap(), "Foto", Modifier.size(72.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                    } else if (existing != null) MemberAvatar(existing, 72.dp, true)
                    else Box(Modifier.size(72.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer))
                    Spacer(Modifier.width(12.dp))
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        OutlinedButton(onClick = { picker.openSheet() }, shape = RoundedCornerShape(12.dp)) { Text("Escolher foto") }
                        // newPhoto is only ever set for a new member, so "Remover foto" either
                        // removes the stored photo of an existing member or clears the pending
                        // bitmap of a new one.
                        if (existing?.hasPhoto == true || pending != null) TextButton(onClick = {
                            if (existing != null) Repo.removeMemberPhoto(existing.id)
                            newPhoto = null
                        }) { Text("Remover foto") }
                    }
                }
            }
            Field("Nome completo", name) { name = it }
            Field("Data de nascimento (dd/mm/aaaa)", birth, KeyboardType.Number) { birth = it }
            Field("Telefone", phone, KeyboardType.Phone) { phone = it }
            Field("Bairro", neighborhood) { neighborhood = it }
            Field("Profissão", occupation) { occupation = it }
            SectionLabel("Departamentos")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                (Departments.defaults + departments).distinct().forEach { d ->
                    FilterChip(selected = d in departments,
                        onClick = { departments = if (d in departments) departments - d else departments + d },
                        label = { Text(Departments.short(d)) })
                }
            }
            if (existing != null) TextButton(onClick = { confirmDelete = true }) {
                Text("Excluir membro", color = MaterialTheme.colorScheme.error)
            }
            Spacer(Modifier.height(8.dp))
        }
        // The error sits outside the scrolling column, just above the pinned Save button, so it
        // stays visible.
        error?.let { Text(it, Modifier.padding(start = 16.dp, end = 16.dp, top = 8.dp), color = MaterialTheme.colorScheme.error) }
        Button(onClick = { save() }, Modifier.navigationBarsPadding().padding(16.dp).fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(14.dp)) { Text("Salvar") }
    }
    if (confirmDelete && existing != null) AlertDialog(
        onDismissRequest = { confirmDelete = false },
        title = { Text("Excluir ${existing.name}?") },
        text = { Text("O cadastro sai deste aparelho e da nuvem.") },
        confirmButton = { TextButton(onClick = { confirmDelete = false; Repo.deleteMember(existing.id); nav.back() }) { Text("Excluir") } },
        dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancelar") } },
    )
}

/**
 * A full-width outlined text input. When singleLine is false, it shows at least 3 lines. The
 * keyboard type only chooses the on-screen keyboard and does not filter what is typed.
 */
@Composable
internal fun Field(label: String, value: String, type: KeyboardType = KeyboardType.Text,
                   singleLine: Boolean = true, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = singleLine,
        minLines = if (singleLine) 1 else 3, shape = RoundedCornerShape(14.dp),
        keyboardOptions = KeyboardOptions(keyboardType = type))
}
