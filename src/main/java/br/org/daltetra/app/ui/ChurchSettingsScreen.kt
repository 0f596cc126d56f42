/*
 * Edits the texts and images used by the generated art. Each field writes straight into the
 * settings through Repo.updateSettings, and the screen reads them back from Repo.settings, so
 * every change shows at once. The logo goes through the shared photo picker and
 * Repo.setCustomLogo. The leadership photo is picked with a plain system chooser and passed as a
 * uri to pickLeaderPhoto on the screen's coroutine scope. When a stored path is blank, the
 * previews fall back to bundled images.
 */
package br.org.daltetra.app.ui

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import br.org.daltetra.app.data.AppSettings
import br.org.daltetra.app.data.Repo
import kotlinx.coroutines.launch

/** Textos das artes (rota settings): rodapé, versículo, slogan, logo e foto da liderança. */
@Composable
fun ChurchSettingsScreen(nav: Nav) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val s by Repo.settings.collectAsState()
    // A blank customLogoPath shows the bundled logo. The logo is capped at 300 in size and the
    // wider leadership photo below at 600.
    val logo = rememberBitmap(s.customLogoPath.ifBlank { "asset:logo.png" }, 300)
    val leaders = rememberBitmap(s.leadershipPhotoPath.ifBlank { "asset:lideranca.png" }, 600)
    // The chosen image arrives already decoded as a Bitmap, so setCustomLogo alone decides how it
    // is stored.
    val logoPicker = rememberPhotoPicker("Logo da igreja") { Repo.setCustomLogo(it) }
    // A foto da liderança segue pelo uri até pickLeaderPhoto, que carrega e grava.
    val leaderPicker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val uri = r.data?.data
        // A cancelled or empty pick does nothing. The scope comes from rememberCoroutineScope, so
        // leaving the screen cancels a load that has not finished.
        if (r.resultCode == Activity.RESULT_OK && uri != null) scope.launch { pickLeaderPhoto(ctx, uri) }
    }
    // Each call applies one change to the current settings, and each lambda below copies only its
    // own field.
    fun edit(change: (AppSettings) -> AppSettings) = Repo.updateSettings(change)

    // imePadding keeps the focused field above the keyboard while the inner column scrolls.
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).imePadding()) {
        BackHeader("Textos das artes", nav)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionLabel("Topo")
            Field("Perfil (@)", s.handle) { v -> edit { it.copy(handle = v) } }
            Field("Título da faixa dos avisos", s.bannerTitle) { v -> edit { it.copy(bannerTitle = v) } }
            SectionLabel("Liderança", Modifier.padding(top = 8.dp))
            Field("Cargo 1", s.coordinatorTitle) { v -> edit { it.copy(coordinatorTitle = v) } }
            Field("Nome 1", s.coordinatorName) { v -> edit { it.copy(coordinatorName = v) } }
            Field("Cargo 2", s.pastorTitle) { v -> edit { it.copy(pastorTitle = v) } }
            Field("Nome 2", s.pastorName) { v -> edit { it.copy(pastorName = v) } }
            Field("Cargo 3", s.responsibleTitle) { v -> edit { it.copy(responsibleTitle = v) } }
            Field("Nome 3", s.responsibleName) { v -> edit { it.copy(responsibleName = v) } }
            SectionLabel("Versículo e slogan", Modifier.padding(top = 8.dp))
            // The verse is the only field that allows several lines.
            Field("Versículo", s.verse, singleLine = false) { v -> edit { it.copy(verse = v) } }
            Field("Referência", s.verseRef) { v -> edit { it.copy(verseRef = v) } }
            Field("Slogan (fim dos avisos)", s.slogan) { v -> edit { it.copy(slogan = v) } }

            SectionLabel("Logo", Modifier.padding(top = 8.dp))
            AppCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    logo?.let { Image(it.asImageBitmap(), "Logo", Modifier.size(72.dp), contentScale = ContentScale.Fit) }
                    Spacer(Modifier.width(12.dp))
                    Column {
                        OutlinedButton(onClick = { logoPicker.openSheet() }, shape = RoundedCornerShape(12.dp)) { Text("Trocar logo") }
                        // Clearing the path brings back the bundled logo; this button shows only
                        // while a custom logo is set.
                        if (s.customLogoPath.isNotBlank()) TextButton(onClick = { edit { it.copy(customLogoPath = "") } }) {
                            Text("Usar a logo padrão")
                        }
                    }
                }
            }
            SectionLabel("Foto da liderança", Modifier.padding(top = 8.dp))
            AppCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Mostrar na arte de aniversário", Modifier.weight(1f))
                    Switch(checked = s.showLeadershipPhoto, onCheckedChange = { on -> edit { it.copy(showLeadershipPhoto = on) } })
                }
                // The photo preview and its button show only while the switch is on. Turning the
                // switch off changes only showLeadershipPhoto, so the stored photo path stays.
                if (s.showLeadershipPhoto) {
                    leaders?.let {
                        Image(it.asImageBitmap(), "Foto da liderança", Modifier.padding(vertical = 8.dp).fillMaxWidth()
                            .height(160.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop)
                    }
                    // Opens the same kind of chooser as rememberPhotoPicker, but the result stays
                    // a uri for pickLeaderPhoto to load.
                    OutlinedButton(onClick = {
                        leaderPicker.launch(Intent.createChooser(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), "Foto da liderança"))
                    }, shape = RoundedCornerShape(12.dp)) { Text("Trocar foto") }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
