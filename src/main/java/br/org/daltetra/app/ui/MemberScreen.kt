/*
 * Read-only profile of one member. It looks the member up in Repo.members and goes back when the
 * id matches nobody. It shows the avatar and name, a card of labelled details drawn by Info, and
 * two buttons that route to the edit screen and the birthday art screen.
 */
package br.org.daltetra.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.org.daltetra.app.data.Departments
import br.org.daltetra.app.data.Fmt
import br.org.daltetra.app.data.Repo
import java.time.LocalDate

/** Ficha do membro (rota member/ID); um id que ninguém tem volta. */
@Composable
fun MemberScreen(id: String, nav: Nav) {
    val members by Repo.members.collectAsState()
    val m = members.firstOrNull { it.id == id }
    if (m == null) {
        LaunchedEffect(id) { nav.back() }
        return
    }
    // Held in a local val so the let below works on a stable value.
    val birth = m.birthDate
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        BackHeader("Membro", nav)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                MemberAvatar(m, 120.dp, true)
                Text(m.name, Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleLarge)
            }
            AppCard {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Shows the Fmt.brDate text, with " · 34 anos" added when ageOn gives 34. The
                    // age part is left out when ageOn is null, and the whole line becomes a dash
                    // when there is no birthDate.
                    Info("Nascimento", birth?.let { b -> Fmt.brDate(b) + (m.ageOn(LocalDate.now())?.let { " · $it anos" } ?: "") })
                    // A blank phone skips Fmt.phone, and Info shows the dash instead.
                    Info("Telefone", m.phone.takeIf { it.isNotBlank() }?.let { Fmt.phone(it) })
                    Info("Bairro", m.neighborhood)
                    Info("Profissão", m.occupation)
                    // An empty department list joins to "", which Info also turns into a dash.
                    Info("Departamentos", m.departments.joinToString(" · ") { Departments.short(it) })
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedButton(onClick = { nav.open("memberEdit/${m.id}") }, Modifier.weight(1f).height(50.dp),
                    shape = RoundedCornerShape(14.dp)) { Text("Editar") }
                Button(onClick = { nav.open("artBirthday/${m.id}") }, Modifier.weight(1f).height(50.dp),
                    shape = RoundedCornerShape(14.dp)) { Text("Criar arte") }
            }
        }
    }
}

/**
 * A labelled detail line. A null or blank value is drawn as "—" so the layout keeps the same rows.
 */
@Composable
private fun Info(label: String, value: String?) {
    Column {
        SectionLabel(label)
        Text(value?.takeIf { it.isNotBlank() } ?: "—", style = MaterialTheme.typography.bodyLarge)
    }
}
