/*
 * Builds the Arts tab as one scrolling column: the shared style editor, a card that opens the
 * birthday art route, the weekly notices editor with its live preview, and one card for each
 * poster template. NoticesArt reads settings and notices from Repo and writes every edit back
 * through Repo.setNotices. It renders the preview image again off the main thread whenever either
 * flow changes, and that image feeds both the preview box and the share buttons.
 */
package br.org.daltetra.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Cake
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import br.org.daltetra.app.art.ArtRenderer
import br.org.daltetra.app.art.Posters
import br.org.daltetra.app.data.Notice
import br.org.daltetra.app.data.NoticeIcon
import br.org.daltetra.app.data.Repo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Aba Artes: cores e fontes, arte de aniversário, arte dos avisos e cartazes. */
@Composable
fun ArtsScreen(nav: Nav) {
    val ctx = LocalContext.current
    // Templates are read once for this composition. Any exception while reading them yields an
    // empty list, which hides the poster section.
    val templates = remember { runCatching { Posters.all(ctx) }.getOrDefault(emptyList()) }
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Artes", Modifier.padding(start = 4.dp, top = 20.dp), color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineMedium)
        ArtStyleEditor()
        // Navigates with the literal route argument none.
        AppCard(Modifier.clickable { nav.open("artBirthday/none") }, PaddingValues(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Cake, null, tint = MaterialTheme.colorScheme.secondary)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("Arte de aniversário", style = MaterialTheme.typography.titleSmall)
                    Text("Para quem não está no cadastro; membros têm a arte na ficha.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null)
            }
        }
        NoticesArt()
        // The section label appears only when at least one template loaded.
        if (templates.isNotEmpty()) SectionLabel("Cartazes", Modifier.padding(top = 8.dp))
        templates.forEach { t ->
            val thumb = rememberBitmap("asset:${t.thumb}", 300)
            // Each card opens the poster route for that template's key.
            AppCard(Modifier.clickable { nav.open("poster/${t.key}") }, PaddingValues(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)).background(MaterialTheme.colorScheme.surfaceVariant)) {
                        thumb?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                    }
                    Spacer(Modifier.width(12.dp))
                    Text(t.label, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null)
                }
            }
        }
    }
}

/** Avisos da semana: edita Repo.notices (ícone, linha de cima, linha principal) e gera a arte. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ColumnScope.NoticesArt() {
    val ctx = LocalContext.current
    val settings by Repo.settings.collectAsState()
    val notices by Repo.notices.collectAsState()
    // Keyed on settings and notices, so each change cancels the running producer and starts a new
    // one. Because of the 200 ms delay, fast typing renders only once, after a pause. The last
    // preview stays on screen in the meantime, because produceState keeps its value across
    // restarts.
    val preview by produceState<Bitmap?>(null, settings, notices) {
        delay(200)
        // Rendering runs on the Default dispatcher, off the main thread that draws the frames.
        value = withContext(Dispatchers.Default) { ArtRenderer.notices(ctx, settings, notices) }
    }
    // Copies the list and replaces only the item at index i; the list on screen is never changed
    // in place.
    fun change(i: Int, n: Notice) = Repo.setNotices(notices.toMutableList().also { it[i] = n })

    SectionLabel("Avisos da semana", Modifier.padding(top = 8.dp))
    // 1080f / 1350f = 0.8, so the preview box is four parts wide by five tall, at 80% of the
    // column width and centred.
    ArtPreview(preview, 1080f / 1350f, Modifier.fillMaxWidth(0.8f).align(Alignment.CenterHorizontally))
    notices.forEachIndexed { i, n ->
        AppCard(contentPadding = PaddingValues(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Aviso ${i + 1}", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                // Removes by position, so later notices shift down by one and their titles are
                // renumbered.
                IconButton(onClick = { Repo.setNotices(notices.filterIndexed { j, _ -> j != i }) }) {
                    Icon(Icons.Outlined.Delete, "Remover aviso ${i + 1}")
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // One chip per NoticeIcon; the selected chip is the notice's current icon, and
                // tapping another one replaces it.
                NoticeIcon.entries.forEach { icon ->
                    FilterChip(selected = n.icon == icon, onClick = { change(i, n.copy(icon = icon)) }, label = { Text(icon.label) })
                }
            }
            // Every keystroke writes the whole list back through change.
            Field("Linha de cima", n.top) { change(i, n.copy(top = it)) }
            Spacer(Modifier.size(6.dp))
            Field("Linha principal", n.main) { change(i, n.copy(main = it)) }
        }
    }
    // A new notice is added at the end, with the MEGAFONE icon and both lines empty.
    OutlinedButton(onClick = { Repo.setNotices(notices + Notice(NoticeIcon.MEGAFONE, "", "")) },
        Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
        Icon(Icons.Outlined.Add, null)
        Spacer(Modifier.width(6.dp))
        Text("Adicionar aviso")
    }
    // The buttons stay disabled until the first preview exists; the file is named avisos.png.
    ShareButtons(preview, "avisos")
}
