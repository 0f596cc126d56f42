/*
 * Builds the cloud-sync UI: a card that summarizes the connection and offers sign-in or sync
 * actions, and an access screen where an administrator approves users and grants roles. Both read
 * Cloud.status as Compose state, so they redraw whenever sign-in, access level, sync progress or
 * error change. Sign-in goes through GoogleAuth.pick and then GoogleAuth.connectCloud, saving the
 * chosen account into Repo settings in between. Administrators reach the access screen through
 * nav.open("access"). There, every change runs on the IO dispatcher and then reloads the list, so
 * the switches always show what the server returned.
 */
package br.org.daltetra.app.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.HourglassTop
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.rememberCoroutineScope
import androidx.credentials.exceptions.GetCredentialCancellationException
import br.org.daltetra.app.data.PT_BR
import br.org.daltetra.app.data.Repo
import br.org.daltetra.app.sync.Cloud
import br.org.daltetra.app.sync.GoogleAuth
import br.org.daltetra.app.sync.Sync
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Cartão que mostra/gerencia a nuvem + gestão de acesso
// (usuários aprovados).

@Composable
fun CloudCard(nav: Nav) {
    val context = LocalContext.current
    // This scope belongs to the composition, so a sign-in coroutine is cancelled if the card
    // leaves the screen.
    val scope = rememberCoroutineScope()
    val st by Cloud.status.collectAsState()
    // Local flag for the sign-in flow only. It stays set across the account picker and the connect
    // call, disabling the button and showing the spinner.
    var busy by remember { mutableStateOf(false) }
    // A seção fica sempre visível e sempre deixa explícito se está
    // conectado ou não.
    AppCard(modifier = Modifier.padding(horizontal = 16.dp), contentPadding = PaddingValues(16.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Branches are tried in order. Availability is checked first, then login, then pending
            // access, and everything else counts as connected. For example, a signed-in user whose
            // access is PENDING gets the hourglass, whatever st.admin says.
            val (icon, title, sub) = when {
                // Sem nuvem configurada ou sem Serviços do Google no
                // aparelho: não há como conectar.
                !Cloud.configured || !GoogleAuth.available -> Triple(
                    Icons.Outlined.CloudOff,
                    "Só neste aparelho",
                    "A sincronização entre celulares ainda não foi " +
                        "configurada nesta versão do app.",
                )
                !st.signedIn -> Triple(
                    Icons.Outlined.CloudOff,
                    "Não conectado",
                    "Conecte com sua conta Google para receber e enviar " +
                        "membros, agenda e avisos dos outros celulares.",
                )
                // Only PENDING gets its own message. Any other access value falls through to the
                // connected branch.
                st.access == Cloud.Access.PENDING -> Triple(
                    Icons.Outlined.HourglassTop,
                    "Aguardando aprovação",
                    "Seu pedido chegou. Quando um administrador aprovar " +
                        "${st.email}, os dados começam a sincronizar.",
                )
                else -> {
                    val quem = if (st.admin) "Conectado · administrador" else "Conectado"
                    // lastSync is passed to Date(long), so it is read as epoch milliseconds. Zero
                    // or less means no sync has finished yet.
                    val quando = if (st.lastSync > 0) {
                        // The quoted 'às' is literal text. March 5 at 14:07 prints as "05/03 às
                        // 14:07". A new formatter is built on each recomposition of this branch.
                        val fmt = SimpleDateFormat("dd/MM 'às' HH:mm", PT_BR)
                        "Última sincronização: " + fmt.format(Date(st.lastSync))
                    } else {
                        "Sincronizando pela primeira vez…"
                    }
                    // The subtitle has two lines: the sync time first, then the account e-mail.
                    Triple(Icons.Outlined.Cloud, quem, "$quando\n${st.email}")
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(12.dp))
                // Weight 1 gives the text all leftover width, which keeps the spinner at the right
                // edge.
                Column(Modifier.weight(1f)) {
                    Text(title, style = MaterialTheme.typography.titleSmall)
                    Text(
                        sub,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // One spinner covers both a background sync (st.syncing) and this card's own
                // sign-in flow (busy).
                if (st.syncing || busy) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                }
            }
            // Any error or connection message in the status is shown under the header, whichever
            // state branch was chosen.
            (st.error ?: st.message)?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // Ações: ou o botão de conectar (quando ainda não há login),
            // ou o de sincronizar + administrar acessos (já logado).
            if (Cloud.configured && GoogleAuth.available) {
                // The same availability test as the first branch above. When the cloud cannot be
                // used, no buttons are drawn at all.
                if (!st.signedIn) {
                    // Abre o seletor de conta do Google e conecta à nuvem
                    // com a conta escolhida.
                    Button(
                        onClick = {
                            scope.launch {
                                // busy is set inside the coroutine, before the picker opens, and
                                // is cleared at the end on every handled path.
                                busy = true
                                try {
                                    // A null from pick skips both the settings update and the
                                    // connection. busy is still reset below.
                                    GoogleAuth.pick(context)?.let { g ->
                                        // Lembra o e-mail/nome no app
                                        // quando a conta é outra.
                                        if (!g.id.equals(Repo.settings.value.userEmail, ignoreCase = true)) {
                                            // The settings are written before connectCloud runs.
                                            Repo.updateSettings {
                                                it.copy(
                                                    userEmail = g.id,
                                                    userName = g.displayName ?: it.userName,
                                                )
                                            }
                                        }
                                        GoogleAuth.connectCloud(g)
                                    }
                                } catch (e: GetCredentialCancellationException) {
                                    // fechou a janela sem escolher: sem erro
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Exception) {
                                    // Any other exception but a cancellation lands here,
                                    // whether it comes from the picker, the settings update or
                                    // connectCloud.
                                    Toast.makeText(
                                        context,
                                        "Não foi possível abrir o login do Google.",
                                        Toast.LENGTH_LONG,
                                    ).show()
                                }
                                busy = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                        shape = RoundedCornerShape(14.dp),
                    ) {
                        Text("Conectar com o Google")
                    }
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Disabled while a sync is in progress. Sync.launchNow is fire-and-forget
                        // from this card, and its progress comes back through st.syncing.
                        OutlinedButton(
                            onClick = { Sync.launchNow() },
                            enabled = !st.syncing,
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(14.dp),
                        ) {
                            Text("Sincronizar agora")
                        }
                        // Non-admins see only the sync button, which then fills the whole row
                        // through its weight.
                        if (st.admin) {
                            Button(
                                onClick = { nav.open("access") },
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(14.dp),
                            ) {
                                Text("Quem tem acesso")
                            }
                        }
                    }
                }
            }
        }
    }
}

// Gestão de acesso: lista os usuários que entraram com Google e deixa
// aprovar/desaprovar (e promover a administrador). Só o admin usa.
@Composable
fun AccessScreen(nav: Nav) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val st by Cloud.status.collectAsState()
    // null means the list has not arrived yet. This keeps "still loading" apart from an empty
    // list.
    var users by remember { mutableStateOf<List<Cloud.AppUser>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Clears the error first, so the spinner can show again while the first load is retried. A
    // failed reload keeps the previous list on screen.
    fun reload() {
        scope.launch {
            error = null
            try {
                // The network call runs on the IO dispatcher. The result is assigned back on the
                // composition's dispatcher.
                users = withContext(Dispatchers.IO) { Cloud.listUsers() }
            } catch (e: Exception) {
                error = "Não deu para carregar a lista. Confira a internet."
            }
        }
    }
    // The Unit key runs this once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        BackHeader("Quem tem acesso", nav)
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                "Quem entra com Google no app aparece aqui. Só quem você " +
                    "aprovar vê os membros (com telefones), a agenda e os avisos.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The spinner appears only before the first successful load, and only while no error
            // is shown.
            if (users == null && error == null) {
                CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally).padding(24.dp))
            }
            // Ações (aprovar/desaprovar/promover): roda na nuvem e recarrega
            // a lista; em caso de falha avisa com um Toast.
            fun act(block: () -> Unit) {
                scope.launch {
                    try {
                        withContext(Dispatchers.IO) { block() }
                        reload()
                    } catch (e: Exception) {
                        Toast.makeText(
                            context,
                            "Não foi possível salvar. Tente de novo.",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }
            }

            // Rows are not keyed, so Compose matches them by position when the list changes.
            users?.forEach { u ->
                AppCard(contentPadding = PaddingValues(14.dp)) {
                    Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // Falls back to the part of the e-mail before "@" when the name is
                            // blank.
                            Text(
                                u.name.ifBlank { u.email.substringBefore("@") },
                                style = MaterialTheme.typography.titleSmall,
                            )
                            Text(
                                u.email,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // The signed-in user's own row has no delete button.
                        if (u.email != st.email) {
                            IconButton(onClick = {
                                act { Cloud.removeUser(u.email) }
                            }) {
                                Icon(Icons.Outlined.Delete, "Remover")
                            }
                        }
                    }
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant, modifier = Modifier.padding(vertical = 8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Aprovado", modifier = Modifier.weight(1f))
                        // checked comes straight from the loaded user and is never flipped
                        // locally. After a failed save the switch stays where the server left it,
                        // and after a successful one it moves when reload returns.
                        Switch(
                            checked = u.approved,
                            onCheckedChange = { on ->
                                act { Cloud.updateUser(u.email, approved = on) }
                            },
                            enabled = u.email != st.email,
                        )
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Administrador", modifier = Modifier.weight(1f))
                        // Enabled only for other users who are already approved. Turning it on
                        // stores role "admin" and turning it off stores "member". Any other stored
                        // role shows as off.
                        Switch(
                            checked = u.role == "admin",
                            onCheckedChange = { on ->
                                act {
                                    Cloud.updateUser(
                                        u.email,
                                        role = if (on) "admin" else "member",
                                    )
                                }
                            },
                            enabled = u.email != st.email && u.approved,
                        )
                    }
                    }
                }
            }
            // Spacing at the bottom so the last card does not sit against the screen edge.
            Spacer(Modifier.height(24.dp))
        }
    }
}
