/*
 * Runs the member import flow: the user either pastes a spreadsheet link or picks a CSV/Excel
 * file, and both routes hand a row loader to the local run helper. run clears earlier results,
 * then builds a MemberImport.preview from the rows and the current Repo.members value on the IO
 * dispatcher. It stores either a Preview or an error message in Compose state. The preview card
 * lists what would change, and only its confirm button calls Repo.applyImport, after which the
 * preview is cleared and a summary is shown. The last link used is saved in SharedPreferences when
 * a read starts and is restored on the next visit.
 */
package br.org.daltetra.app.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import br.org.daltetra.app.data.MemberImport
import br.org.daltetra.app.data.Repo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Initial value of the link field when no link has been saved yet.
 */
private const val DEFAULT_SHEET = "https://docs.google.com/spreadsheets/d/SHEET_ID/edit"

/**
 * Private preferences file that holds only the "link" key; it is read when the screen first
 * composes and written when the user taps the read button.
 */
private fun importPrefs(context: Context): SharedPreferences =
    context.getSharedPreferences("ctu_import", Context.MODE_PRIVATE)

/**
 * Importa membros de uma planilha: link do Google, CSV ou Excel (.xlsx).
 *
 * Os três caminhos levam à mesma prévia, que mostra o que vai mudar; nada é
 * gravado antes da confirmação.
 */
@Composable
fun ImportScreen(nav: Nav) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the typed link across configuration changes and process recreation,
    // while the other states use plain remember and start over when the screen is recreated.
    var link by rememberSaveable {
        // getString already falls back to DEFAULT_SHEET when the key is absent; the elvis only
        // covers the nullable platform return type.
        mutableStateOf(
            importPrefs(context).getString("link", DEFAULT_SHEET)
                ?: DEFAULT_SHEET
        )
    }
    // True while a load is running; it disables both the sheet and the file buttons and shows the
    // progress row.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // At most one of error or preview is set after a load, because run clears all four states
    // before starting and then assigns only one in the coroutine.
    var preview by remember { mutableStateOf<MemberImport.Preview?>(null) }
    var done by remember { mutableStateOf<String?>(null) }

    // Shared entry point for both import routes, so link and file loads always go through the same
    // reset, background parse and error handling.
    fun run(load: () -> List<List<String>>) {
        busy = true
        error = null
        preview = null
        done = null
        // The coroutine belongs to the composition scope, so a load still running when the screen
        // leaves composition is cancelled.
        scope.launch {
            try {
                // Both load() and MemberImport.preview run off the main thread, since the loader
                // may do network or file I/O; the member list is read at this point, so the
                // preview compares against the members as they are when loading begins.
                preview = withContext(Dispatchers.IO) {
                    MemberImport.preview(load(), Repo.members.value)
                }
            } catch (e: MemberImport.ImportError) {
                error = e.message
            } catch (e: Exception) {
                // Any other exception, such as an unreadable or unsupported file, gets one fixed
                // hint about the accepted formats.
                error = "Não consegui ler essa planilha. Confira se é um arquivo CSV ou Excel (.xlsx)."
            } finally {
                // Runs on success and failure alike, so the buttons always become enabled again.
                busy = false
            }
        }
    }

    // OpenDocument yields null when the user backs out of the picker, and in that case nothing is
    // loaded and the current state is left untouched.
    val filePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) run { MemberImport.fromFile(context, uri) }
    }

    // imePadding on the outer column keeps the link field above the soft keyboard.
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .imePadding(),
    ) {
        BackHeader("Importar membros", nav)
        // weight(1f) gives this column the height left under the header, so it scrolls inside that
        // space instead of pushing the header off screen.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "Traga os membros da planilha do formulário. Quem já está no app não é " +
                    "duplicado: os dados novos só completam o cadastro, e as fotos continuam.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )

            SectionLabel("Planilha do Google", Modifier.padding(top = 8.dp))
            AppCard {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedTextField(
                        value = link,
                        onValueChange = { link = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Link da planilha") },
                        singleLine = true,
                    )
                    Text(
                        "A planilha precisa estar em Compartilhar › \"Qualquer pessoa com o " +
                            "link\" (Leitor).",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Tapping saves the trimmed link before reading, so the next visit starts from
                    // it even if the read fails.
                    Button(
                        onClick = {
                            importPrefs(context).edit().putString("link", link.trim()).apply()
                            run { MemberImport.fromSheetLink(link) }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp),
                        enabled = !busy && link.isNotBlank(),
                        shape = RoundedCornerShape(14.dp),
                    ) {
                        Text("Ler a planilha")
                    }
                }
            }

            SectionLabel("Ou um arquivo", Modifier.padding(top = 8.dp))
            // The MIME list includes generic types such as text/plain and
            // application/octet-stream, so the picker also offers files that providers label
            // loosely; MemberImport.fromFile then decides whether the file can be parsed.
            OutlinedButton(
                onClick = {
                    filePicker.launch(
                        arrayOf(
                            "text/csv",
                            "text/comma-separated-values",
                            "text/plain",
                            "application/csv",
                            "application/vnd.openxmlformats-officedocument" +
                                ".spreadsheetml.sheet",
                            "application/octet-stream",
                        ),
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                enabled = !busy,
                shape = RoundedCornerShape(14.dp),
            ) {
                Text("Escolher arquivo CSV ou Excel")
            }
            Text(
                "No Google Planilhas: Arquivo › Fazer download › .csv ou .xlsx. As " +
                    "colunas usadas são Nome, Data de Nascimento, Telefone, Endereço ou " +
                    "Bairro, Profissão e Departamento.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            if (busy) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                    Text("Lendo a planilha…")
                }
            }

            // A failure message shown in the error color until the next load clears it.
            error?.let { message ->
                AppCard {
                    Text(
                        message,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            // Summary left after a confirmed import; it stays visible until the next load starts.
            done?.let { message ->
                AppCard {
                    Text(
                        message,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
            }

            preview?.let { result ->
                AppCard {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            "O que vai mudar",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.titleMedium,
                        )

                        Text(
                            "${result.added.size} novos membros",
                            fontWeight = FontWeight.SemiBold,
                        )
                        // Shows at most eight added names; with 11 new members, eight names appear
                        // followed by "e mais 3".
                        result.added.take(8).forEach { member ->
                            Text(
                                "+ ${member.name}",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        if (result.added.size > 8) {
                            Text(
                                "e mais ${result.added.size - 8}",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }

                        Text(
                            "${result.updated.size} cadastros completados ou atualizados",
                            fontWeight = FontWeight.SemiBold,
                        )
                        // Updated names are capped at five, so 7 updates list five names and then
                        // "e mais 2".
                        result.updated.take(5).forEach { member ->
                            Text(
                                "• ${member.name}",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        if (result.updated.size > 5) {
                            Text(
                                "e mais ${result.updated.size - 5}",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }

                        Text(
                            "${result.unchanged} já estavam iguais",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // The skipped line appears only when some rows were dropped, and its text
                        // names a missing name or an invalid birth date as the reasons.
                        if (result.skipped > 0) {
                            Text(
                                "${result.skipped} linhas ignoradas (sem nome ou sem " +
                                    "data de nascimento válida)",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }

                        Spacer(Modifier.height(6.dp))
                        // When the preview reports isEmpty, only a message appears and there is no
                        // button, so an empty result can never be applied.
                        if (result.isEmpty) {
                            Text(
                                "Nada novo para importar.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        } else {
                            // The only place in this screen that writes to Repo; applyImport is
                            // called directly in the click handler on the main thread.
                            Button(
                                onClick = {
                                    Repo.applyImport(result)
                                    done = "Pronto! ${result.added.size} adicionados e " +
                                        "${result.updated.size} atualizados."
                                    preview = null
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(50.dp),
                                shape = RoundedCornerShape(14.dp),
                            ) {
                                Text("Importar para a comunidade")
                            }
                            // Cancel only drops the preview; nothing has been written, so the user
                            // can simply read again.
                            TextButton(
                                onClick = { preview = null },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text(
                                    "Cancelar",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
            }

            // Extra space at the bottom so the last card is not flush with the end of the scroll
            // area.
            Spacer(Modifier.height(24.dp))
        }
    }
}
