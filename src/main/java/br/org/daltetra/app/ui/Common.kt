/*
 * Shared pieces of the Compose UI: the theme that wraps CtuApp, the bottom bar items, cards and
 * headers, filter chips, member avatars and font helpers. Images load through rememberBitmap,
 * which decodes on the IO dispatcher and loads again when the source, the size or the version
 * changes. Art screens pass the same nullable Bitmap to ArtPreview and ShareButtons, so both wait
 * until rendering finishes. The buttons then hand the image to shareArt, which writes a PNG to the
 * cache behind a FileProvider, or to saveArt, which writes a PNG into MediaStore.
 */
package br.org.daltetra.app.ui

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import br.org.daltetra.app.data.ArtFont
import br.org.daltetra.app.data.ArtFonts
import br.org.daltetra.app.data.Departments
import br.org.daltetra.app.data.Fmt
import br.org.daltetra.app.data.Member
import br.org.daltetra.app.data.PT_BR
import br.org.daltetra.app.util.Images
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Tema do app (cores da marca) em volta da navegação. */
@Composable
fun App() {
    // Maps the brand palette onto Material roles: surface is white and the Ice tone fills the
    // containers and variants, so AppCard, the chips and the avatars take these colours.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Brand.Navy, onPrimary = Color.White,
            secondary = Brand.Blue, onSecondary = Color.White,
            tertiary = Brand.Sky, primaryContainer = Brand.Ice, onPrimaryContainer = Brand.Navy,
            secondaryContainer = Brand.Ice, onSecondaryContainer = Brand.Navy,
            background = Brand.Background, onBackground = Brand.Ink,
            surface = Color.White, onSurface = Brand.Ink,
            surfaceVariant = Brand.Ice, onSurfaceVariant = Brand.Muted,
            outline = Brand.Muted, outlineVariant = Brand.Outline, surfaceContainerHighest = Brand.Ice,
        ),
    ) { CtuApp() }
}

/** Um item da barra inferior por aba. */
@Composable
fun RowScope.CtuAppNavItems(nav: Nav) {
    // One item per Tab entry, in enum order; an item is selected when it is the tab that nav
    // currently holds.
    Tab.entries.forEach { t ->
        NavigationBarItem(
            selected = nav.tab == t, onClick = { nav.go(t) },
            icon = { Icon(t.icon, contentDescription = null) },
            // Numa linha só, centrado no item e sem ser cortado ("Aniversários" em 360 dp).
            label = { Text(t.label, Modifier.wrapContentWidth(unbounded = true), maxLines = 1) },
        )
    }
}

/** Cartão branco arredondado com borda suave, base de todas as telas. */
@Composable
fun AppCard(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier comes first and fillMaxWidth is always added, so every card spans its
    // parent's width.
    Surface(
        modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) { Column(Modifier.padding(contentPadding), content = content) }
}

@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    // Uppercased with the PT_BR locale, so accented letters follow Portuguese case rules.
    Text(text.uppercase(PT_BR), modifier, color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.labelMedium)
}

/** Cabeçalho das telas de detalhe: voltar + título. */
@Composable
fun BackHeader(title: String, nav: Nav) {
    Row(Modifier.fillMaxWidth().statusBarsPadding().padding(start = 4.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { nav.back() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Voltar") }
        Text(title, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleLarge)
    }
}

@Composable
fun EmptyState(title: String, text: String) {
    Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium)
    }
}

/** Chip de mês (1..12); 0 = todos os meses. */
@Composable
fun MonthChip(month: Int, selected: Int, onPick: (Int) -> Unit) {
    FilterChip(selected = month == selected, onClick = { onPick(month) },
        label = { Text(if (month == 0) "Todos" else Fmt.monthShort(month)) })
}

/** Chip de departamento (sigla); "" = todos. */
@Composable
fun DepartmentChip(dept: String, selected: String, onPick: (String) -> Unit) {
    // An empty string is the all-departments choice; any other value shows Departments.short.
    FilterChip(selected = dept == selected, onClick = { onPick(dept) },
        label = { Text(if (dept.isEmpty()) "Todos" else Departments.short(dept)) })
}

/** Foto redonda do membro ou, sem foto (ou com showPhoto false), as iniciais. */
@Composable
fun MemberAvatar(member: Member, size: Dp, showPhoto: Boolean = true) {
    // The source is null when the member has no photo or showPhoto is false, so photo stays null
    // and the initials show. photoVersion is passed so that a replaced photo loads again.
    val photo = rememberBitmap(member.photo?.takeIf { showPhoto }, 256, member.photoVersion)
    Box(Modifier.size(size).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center) {
        if (photo != null) {
            Image(photo.asImageBitmap(), "Foto de ${member.firstName}", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Text(member.initials, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold,
                fontSize = (size.value * 0.36f).sp, fontFamily = montserrat)
        }
    }
}

/** Montserrat dos assets (a fonte de títulos padrão). */
val montserrat: FontFamily
    @Composable get() {
        val context = LocalContext.current
        // remember has no keys, so the font family is built once at each place it is read.
        return remember { ArtFonts.title("montserrat").family(context) }
    }

/** A fonte da arte como FontFamily do Compose, no peso dela. */
fun ArtFont.family(context: Context): FontFamily =
    FontFamily(Font("fonts/$file", context.assets, FontWeight(weight)))

/** Carrega a imagem fora da thread principal; null enquanto carrega ou se falhar. */
@Composable
fun rememberBitmap(source: String?, maxSize: Int, version: Long = 0L): Bitmap? {
    val context = LocalContext.current
    // Keyed on source, maxSize and version, so any change starts a new load, while the previous
    // bitmap stays until the new one arrives.
    val bitmap by produceState<Bitmap?>(null, source, maxSize, version) {
        // A null source sets the value to null without loading anything.
        value = source?.let { withContext(Dispatchers.IO) { Images.load(context, it, maxSize, version) } }
    }
    return bitmap
}

/** Seletor de foto: openSheet abre a folha do sistema com o rótulo; a escolha chega como Bitmap. */
@Composable
fun rememberPhotoPicker(label: String, onPicked: (Bitmap) -> Unit): PhotoPickerState {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uri = result.data?.data
        // Only an OK result that carries a uri goes on; cancelling the chooser does nothing.
        if (result.resultCode == Activity.RESULT_OK && uri != null) scope.launch {
            // Decoding runs on IO. onPicked then runs back in the composition's scope, and a null
            // result shows a toast instead.
            val bmp = withContext(Dispatchers.IO) { loadBitmap(context, uri) }
            if (bmp != null) onPicked(bmp)
            else Toast.makeText(context, "Não consegui abrir essa foto.", Toast.LENGTH_LONG).show()
        }
    }
    // Nothing opens until openSheet is called; the label becomes the title of the system chooser.
    return PhotoPickerState(openSheet = {
        launcher.launch(Intent.createChooser(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), label))
    })
}

/** Prévia da arte no formato dela; roda um indicador enquanto o bitmap não chega. */
@Composable
fun ArtPreview(bitmap: Bitmap?, aspect: Float, modifier: Modifier = Modifier) {
    // aspectRatio sizes the box from its width, so the placeholder already has the art's shape
    // before the bitmap exists.
    Box(modifier.aspectRatio(aspect).clip(RoundedCornerShape(16.dp)).background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center) {
        if (bitmap != null) Image(bitmap.asImageBitmap(), "Prévia da arte", Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        else CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 2.dp)
    }
}

/** Compartilhar (PNG pelo FileProvider) e salvar na galeria; esperam o bitmap ficar pronto. */
@Composable
fun ShareButtons(bitmap: Bitmap?, fileName: String) {
    val context = LocalContext.current
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Both buttons are disabled while the bitmap is null, and each click checks for null
        // again.
        Button(onClick = { bitmap?.let { shareArt(context, it, fileName) } }, enabled = bitmap != null,
            modifier = Modifier.weight(1f).height(50.dp), shape = RoundedCornerShape(14.dp)) { Text("Compartilhar") }
        OutlinedButton(onClick = { bitmap?.let { saveArt(context, it, fileName) } }, enabled = bitmap != null,
            modifier = Modifier.weight(1f).height(50.dp), shape = RoundedCornerShape(14.dp)) { Text("Salvar") }
    }
}

private fun shareArt(context: Context, bitmap: Bitmap, fileName: String) {
    // Each art name maps to one file under cacheDir/shared, so sharing the same art again
    // overwrites the earlier file.
    val file = File(context.cacheDir, "shared/$fileName.png").apply { parentFile?.mkdirs() }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // The authority is the package name plus .files, and it has to match the FileProvider declared
    // for the app.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    val send = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(send, "Compartilhar arte"))
}

private fun saveArt(context: Context, bitmap: Bitmap, fileName: String) {
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, "$fileName.png")
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        // RELATIVE_PATH exists only from API 29; on earlier versions MediaStore uses its default
        // images location.
        if (Build.VERSION.SDK_INT >= 29) put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/CTU")
    }
    val saved = runCatching {
        // A null uri or stream throws inside runCatching, so it ends in the failure toast like any
        // other exception.
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        context.contentResolver.openOutputStream(uri)!!.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.isSuccess
    Toast.makeText(context, if (saved) "Arte salva na galeria." else "Não consegui salvar a arte.", Toast.LENGTH_LONG).show()
}
