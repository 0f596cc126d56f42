/*
 * Poster editor for the template named by key. The draft is loaded from PosterDrafts and written
 * back on every change through edit(). Picked images are saved as JPEG files under
 * filesDir/posters, and only their paths go into the draft. The preview is HTML built off the main
 * thread from the draft, chosen colors and settings, then rendered to a Bitmap. Rendering waits
 * 400ms after the last change, and the result feeds both the preview and the share buttons.
 */
package br.org.daltetra.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import br.org.daltetra.app.art.PosterFonts
import br.org.daltetra.app.art.Posters
import br.org.daltetra.app.data.Repo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Editor de cartaz (rota poster/KEY): campos, foto, cores, fonte, liderança e fundos; o rascunho fica salvo. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PosterScreen(key: String, nav: Nav) {
    val ctx = LocalContext.current
    // Any failure while loading the template becomes null, and the screen goes back.
    val tpl = remember(key) { runCatching { Posters.byKey(ctx, key) }.getOrNull() }
    if (tpl == null) {
        LaunchedEffect(key) { nav.back() }
        return
    }
    val settings by Repo.settings.collectAsState()
    // Keyed on key and not saveable. It is reloaded from PosterDrafts storage, which holds the
    // latest state because every edit is saved at once.
    var draft by remember(key) { mutableStateOf(PosterDrafts.load(ctx, key)) }
    // Every change must go through here. Assigning draft directly would update the screen but not
    // persist the draft.
    fun edit(change: (PosterDraft) -> PosterDraft) {
        draft = change(draft)
        PosterDrafts.save(ctx, key, draft)
    }
    // mkdirs runs on each composition and does nothing once the folder exists.
    val dir = File(ctx.filesDir, "posters").apply { mkdirs() }
    fun keep(bmp: Bitmap, kind: String): String {
        // The key, kind and a millisecond timestamp make each picked image a new file, so a repick
        // never overwrites a file the draft still points to. JPEG quality is 88.
        val f = File(dir, "${key}_${kind}_${System.currentTimeMillis()}.jpg")
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 88, it) }
        return f.absolutePath
    }
    // Deletes only files that sit directly inside the posters folder. Paths elsewhere and null are
    // left alone.
    fun drop(path: String?) { path?.let { File(it) }?.takeIf { it.parentFile == dir }?.delete() }
    val photoPicker = rememberPhotoPicker("Foto do cartaz") { bmp ->
        drop(draft.photo)
        edit { it.copy(photo = keep(bmp, "foto")) }
    }
    val bgPicker = rememberPhotoPicker("Foto de fundo") { bmp ->
        edit { it.copy(bgPhotos = (it.bgPhotos + keep(bmp, "fundo")).takeLast(tpl.maxBgPhotos), bgOn = true) }
    }
    // A null bgOn means the user never chose, so the template's hasSlots decides.
    val bgOn = draft.bgOn ?: tpl.hasSlots
    // "" means the template's original colors (null) and "app" means the app palette from
    // settings. Any other value is a preset name, and a name no preset has also gives null.
    val colors = when (draft.palette) {
        "" -> null
        "app" -> Posters.paletteColors(settings)
        else -> tpl.presets.firstOrNull { it.first == draft.palette }?.second
    }
    // produceState restarts whenever draft or settings change, cancelling the pending run. The
    // delay therefore acts as a debounce: while a slider is being dragged, only the value held for
    // 400ms gets rendered.
    val preview by produceState<Bitmap?>(null, draft, settings) {
        delay(400)
        val html = withContext(Dispatchers.IO) {
            Posters.buildHtml(ctx, tpl, draft.values, colors = colors, titleFont = draft.font, settings = settings,
                photo = draft.photo, photoX = draft.photoX, photoY = draft.photoY, showLeaders = draft.showLeaders,
                bgOn = bgOn, bgPhotos = draft.bgPhotos)
        }
        // Assigning value replaces the preview; until the first render finishes it stays null.
        value = Posters.render(ctx, html, tpl.width, tpl.height)
    }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).imePadding()) {
        BackHeader(tpl.label, nav)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The preview keeps the template's width-to-height ratio at 70% of the screen width.
            ArtPreview(preview, tpl.width.toFloat() / tpl.height, Modifier.fillMaxWidth(0.7f).align(Alignment.CenterHorizontally))
            tpl.fields.forEach { f ->
                val value = draft.values[f.key] ?: f.default
                // A switch field is on when its value is not blank. Turning it on stores the
                // default, or "1" when the default is blank; turning it off stores "".
                if (f.switch) Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(f.label, Modifier.weight(1f))
                    Switch(checked = value.isNotBlank(), onCheckedChange = { on ->
                        edit { it.copy(values = it.values + (f.key to if (on) f.default.ifBlank { "1" } else "")) }
                    })
                } else Field(f.label, value, singleLine = !f.multi) { v -> edit { it.copy(values = it.values + (f.key to v)) } }
            }
            if (tpl.hasPhoto) {
                SectionLabel("Foto", Modifier.padding(top = 8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { photoPicker.openSheet() }, shape = RoundedCornerShape(12.dp)) {
                        Text(if (draft.photo == null) "Escolher foto" else "Trocar foto")
                    }
                    if (draft.photo != null) TextButton(onClick = { drop(draft.photo); edit { it.copy(photo = null) } }) { Text("Tirar foto") }
                }
                if (draft.photo != null) {
                    Text("Posição horizontal", style = MaterialTheme.typography.labelMedium)
                    // Slider floats are truncated to whole numbers from 0 to 100 before being
                    // stored.
                    Slider(draft.photoX.toFloat(), { v -> edit { it.copy(photoX = v.toInt()) } }, valueRange = 0f..100f)
                    Text("Posição vertical", style = MaterialTheme.typography.labelMedium)
                    Slider(draft.photoY.toFloat(), { v -> edit { it.copy(photoY = v.toInt()) } }, valueRange = 0f..100f)
                }
            }
            SectionLabel("Cores", Modifier.padding(top = 8.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                (listOf("" to "Original") + tpl.presets.map { it.first to it.first } + ("app" to "Paleta do app")).forEach { (k, label) ->
                    FilterChip(selected = draft.palette == k, onClick = { edit { it.copy(palette = k) } }, label = { Text(label) })
                }
            }
            SectionLabel("Fonte dos títulos", Modifier.padding(top = 8.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PosterFonts.options.forEach { (k, label) ->
                    FilterChip(selected = draft.font == k, onClick = { edit { it.copy(font = k) } }, label = { Text(label) })
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Liderança no rodapé", Modifier.weight(1f))
                Switch(checked = draft.showLeaders, onCheckedChange = { on -> edit { it.copy(showLeaders = on) } })
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Fotos de fundo", Modifier.weight(1f))
                Switch(checked = bgOn, onCheckedChange = { on -> edit { it.copy(bgOn = on) } })
            }
            if (bgOn) {
                draft.bgPhotos.forEachIndexed { i, path ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Fundo ${i + 1}", Modifier.weight(1f))
                        // Both the file and its path are removed, so the list numbering shifts
                        // down for later backgrounds.
                        IconButton(onClick = { drop(path); edit { it.copy(bgPhotos = it.bgPhotos - path) } }) {
                            Icon(Icons.Outlined.Delete, "Remover fundo ${i + 1}")
                        }
                    }
                }
                // The add button hides at the limit, so the takeLast trim in bgPicker is reached
                // only if the list is already full some other way.
                if (draft.bgPhotos.size < tpl.maxBgPhotos) OutlinedButton(onClick = { bgPicker.openSheet() },
                    shape = RoundedCornerShape(12.dp)) { Text("Adicionar foto de fundo") }
            }
            Spacer(Modifier.size(8.dp))
        }
        // Shares the current preview bitmap, named with "cartaz_" plus the template key.
        Column(Modifier.navigationBarsPadding().padding(16.dp)) { ShareButtons(preview, "cartaz_${tpl.key}") }
    }
}
