/*
 * Builds a shareable birthday art image either for a member looked up by id or for someone not
 * registered, when the id is null or unknown. The name and date fields start from the member's
 * data and survive activity recreation. The photo comes from a locally picked bitmap, falling back
 * to the member's stored photo. Any change to name, date, photo or settings restarts a delayed
 * background render. The resulting bitmap feeds both the preview and the share buttons.
 */
package br.org.daltetra.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import br.org.daltetra.app.art.ArtRenderer
import br.org.daltetra.app.data.Fmt
import br.org.daltetra.app.data.Repo
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun BirthdayArtScreen(memberId: String?, nav: Nav) {
    val ctx = LocalContext.current
    // Collecting both flows as state means a change to the settings or to the member list
    // recomposes the screen, and through the produceState keys also rebuilds the preview.
    val settings by Repo.settings.collectAsState()
    val members by Repo.members.collectAsState()
    // An id missing from the list yields null, so the screen takes the same path as for an
    // unregistered person.
    val member = memberId?.let { id -> members.firstOrNull { it.id == id } }
    // With no keys, today's date is fixed for the life of this composition; the line below relies
    // on runCatching because LocalDate.of throws for a day the year lacks.
    val today = remember { LocalDate.now() }
    // Aniversário no ano corrente; 29/02 em ano não bissexto cai em 28/02.
    val defaultDate = remember(member) { Fmt.artDate(member?.birthDate?.let { bd -> runCatching { LocalDate.of(today.year, bd.monthValue, bd.dayOfMonth) }.getOrElse { LocalDate.of(today.year, 2, 28) } } ?: today) }

    // rememberSaveable: nome e data sobrevivem à recriação da activity (rotação, volta do seletor de fotos).
    var name by rememberSaveable(memberId) { mutableStateOf(member?.shortName ?: "") }
    // Both fields are keyed by memberId, so opening the screen for another member resets them to
    // that member's defaults, while edits for the same member are kept.
    var dateText by rememberSaveable(memberId) { mutableStateOf(defaultDate) }
    // Plain remember, unlike the fields above, so a photo picked for an unregistered person is
    // lost when the activity is recreated.
    var extraPhoto by remember { mutableStateOf<Bitmap?>(null) }
    // A foto de aniversariante é a foto do cadastro do membro (salva-se em Repo.setMemberPhoto).
    // Avulsa só para quem não está cadastrado.
    val pickerLabel = if (member != null) "Foto de ${member.firstName}" else "Foto do aniversariante"
    // For a member the bitmap goes to Repo.setMemberPhoto instead of local state, so it appears
    // here only through memberPhoto below.
    val photoPicker = rememberPhotoPicker(pickerLabel) { bmp -> if (member != null) Repo.setMemberPhoto(member.id, bmp) else extraPhoto = bmp }
    val memberPhoto = rememberBitmap(member?.photo, 900, member?.photoVersion ?: 0L)
    // extraPhoto is only ever set when there is no member, so for members this is always the
    // stored photo.
    val photo = extraPhoto ?: memberPhoto
    // A prévia é gerada pelo ArtRenderer fora da thread principal, 200 ms após a última mudança.
    val preview by produceState<Bitmap?>(null, name, dateText, photo, settings) {
        delay(200)
        // A blank name is drawn as the placeholder "Nome", while the text field itself stays
        // empty.
        value = withContext(Dispatchers.Default) { ArtRenderer.birthday(ctx, settings, name.ifBlank { "Nome" }, dateText, photo) }
    }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).imePadding()) {
        BackHeader("Arte de aniversário", nav)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            ArtPreview(preview, 0.5625f, Modifier.fillMaxWidth(0.62f).align(Alignment.CenterHorizontally))
            ArtStyleEditor()
            // Sem foto: oferece escolher (vai para o cadastro do membro, se houver). Com foto,
            // a troca fica no botão logo abaixo dos campos.
            if (photo == null) {
                AppCard(contentPadding = PaddingValues(14.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(member?.let { "${it.firstName} ainda não tem foto" } ?: "Sem foto", style = MaterialTheme.typography.titleSmall)
                            Text(if (member != null) "A foto fica salva no cadastro para as próximas artes." else "Escolha uma foto para a arte.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        }
                        Spacer(Modifier.width(8.dp))
                        OutlinedButton(onClick = { photoPicker.openSheet() }, shape = RoundedCornerShape(12.dp)) { Text("Escolher foto") }
                    }
                }
            }
            OutlinedTextField(name, { name = it }, label = { Text("Nome completo") }, supportingText = { Text("Como aparece na arte") }, singleLine = true, shape = RoundedCornerShape(14.dp), modifier = Modifier.fillMaxWidth())
            // Upper-casing with Locale.ROOT keeps the result independent of the device language,
            // since some locales, such as Turkish, map the letter i differently.
            OutlinedTextField(dateText, { dateText = it.uppercase(Locale.ROOT) }, label = { Text("Data") }, singleLine = true, shape = RoundedCornerShape(14.dp), modifier = Modifier.fillMaxWidth())
            if (photo != null) OutlinedButton(onClick = { photoPicker.openSheet() }, modifier = Modifier.fillMaxWidth().height(48.dp), shape = RoundedCornerShape(14.dp)) { Text("Trocar foto") }
            Text("O versículo, os nomes do rodapé e a foto da liderança são editados em Perfil › Textos das artes.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(4.dp))
        }
        Column(Modifier.navigationBarsPadding().padding(16.dp)) {
            // For a member whose firstName is "João", the name becomes "joão" after lowercasing
            // and keeps the ã because it is a letter, giving "aniversario_joão". Without a member
            // the name is "aniversario_aniversario", and an empty firstName leaves just
            // "aniversario_".
            ShareButtons(preview, "aniversario_${member?.firstName?.lowercase()?.filter { it.isLetterOrDigit() } ?: "aniversario"}")
        }
    }
}
