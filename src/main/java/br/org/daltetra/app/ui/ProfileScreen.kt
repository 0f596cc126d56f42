/*
 * Draws the Profile tab as one scrolling column with these parts: the stored user name and e-mail,
 * the cloud card, two rows that open other routes through nav, a switch for birthday reminders and
 * a sign-out button. Every value shown comes from Repo.settings as Compose state, so any write
 * through Repo.updateSettings redraws the screen, including the writes made here. The reminder
 * switch stores its flag and then calls BirthdayNotifier.schedule. Only after that may it ask for
 * the notification permission, and the launcher's callback reports a grant to BirthdayNotifier.
 */
package br.org.daltetra.app.ui

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material.icons.outlined.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import br.org.daltetra.app.data.Repo
import br.org.daltetra.app.notifications.BirthdayNotifier

/** Aba Perfil: usuário, nuvem, textos das artes, importação, avisos de aniversário e sair. */
@Composable
fun ProfileScreen(nav: Nav) {
    val ctx = LocalContext.current
    // collectAsState holds the latest settings, and each new value recomposes the texts and the
    // switch that read it.
    val settings by Repo.settings.collectAsState()
    // The launcher is created during composition because result launchers must be registered
    // before use. Its callback acts only on a grant, so a refusal changes nothing here.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) BirthdayNotifier.onPermissionGranted(ctx)
    }
    // verticalScroll comes before padding, so the 24 dp bottom space sits inside the scrolled
    // content and is reached at the end of the list.
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding()
            .verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Perfil", Modifier.padding(start = 20.dp, top = 20.dp), color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineMedium)
        AppCard(Modifier.padding(horizontal = 16.dp)) {
            Text(settings.userName, style = MaterialTheme.typography.titleMedium)
            Text(settings.userEmail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
        CloudCard(nav)
        // The other cards use the default padding, but this one passes zero PaddingValues, so each
        // LinkRow's own 16 dp padding sets the spacing.
        AppCard(Modifier.padding(horizontal = 16.dp), PaddingValues(0.dp)) {
            LinkRow(Icons.Outlined.TextFields, "Textos das artes", "Versículo, liderança, logo") { nav.open("settings") }
            LinkRow(Icons.Outlined.UploadFile, "Importar membros", "Planilha do Google, CSV ou Excel") { nav.open("import") }
        }
        AppCard(Modifier.padding(horizontal = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Avisos de aniversário", style = MaterialTheme.typography.titleSmall)
                    Text("Todo dia às 8h: a semana no domingo, a véspera e o dia.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                // The new flag is saved before schedule() runs, so scheduling happens after the
                // change is stored. The permission is requested only when switching on, only on
                // API 33 and above where POST_NOTIFICATIONS is a runtime permission, and only when
                // canNotify reports it missing. Switching off never prompts.
                Switch(checked = settings.notificationsEnabled, onCheckedChange = { on ->
                    Repo.updateSettings { it.copy(notificationsEnabled = on) }
                    BirthdayNotifier.schedule(ctx)
                    if (on && Build.VERSION.SDK_INT >= 33 && !BirthdayNotifier.canNotify(ctx))
                        permission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                })
            }
        }
        // Signing out blanks only the name and e-mail. Every other setting stays as it was, and no
        // route is opened.
        OutlinedButton(
            onClick = { Repo.updateSettings { it.copy(userEmail = "", userName = "") } },
            modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth().height(50.dp), shape = RoundedCornerShape(14.dp),
        ) { Text("Sair") }
    }
}

@Composable
private fun LinkRow(icon: ImageVector, title: String, sub: String, onClick: () -> Unit) {
    // clickable comes before padding, so the whole row, including its 16 dp padding, responds to
    // taps.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        // Both icons have a null content description, so accessibility services read only the two
        // texts.
        Icon(icon, null, tint = MaterialTheme.colorScheme.secondary)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the texts all the width the icons leave, which keeps the arrow at the
        // end of the row.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null)
    }
}
