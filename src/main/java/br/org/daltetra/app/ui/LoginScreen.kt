/*
 * Renders the sign-in screen: a navy hero with decorative rings, a logo and app text, above a
 * rounded bottom sheet holding one button. The button calls signIn, which clears the error state
 * and, when clientId is blank, opens the system account chooser limited to Google accounts. The
 * chooser's result comes back to the launcher callback in LoginScreen. That callback derives a
 * display name from the chosen e-mail and saves both through Repo.updateSettings, or it sets the
 * message shown under the button. GoogleG draws the button's coloured G from four arcs and a bar.
 */
package br.org.daltetra.app.ui

import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.credentials.exceptions.GetCredentialCancellationException
import br.org.daltetra.app.BuildConfig
import br.org.daltetra.app.data.AppSettings
import br.org.daltetra.app.data.PT_BR
import br.org.daltetra.app.data.Repo
import br.org.daltetra.app.sync.GoogleAuth
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Tela de entrada: hero navy centralizado com marca e o painel de login como
 * bottom-sheet arredondado.
 *
 * Entrar com o Google identifica o usuário e conecta a nuvem em segundo plano.
 */
@Composable
fun LoginScreen() {
    // Holds the message shown under the button, where null means no message. signIn clears it and
    // the chooser callback sets it.
    val error = remember { mutableStateOf<String?>(null) }
    // The launcher is registered during composition so signIn can start it later. The callback
    // accepts only RESULT_OK with a non-blank account name, so a cancelled chooser also sets the
    // error message.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val email = result.data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
        if (result.resultCode == android.app.Activity.RESULT_OK && !email.isNullOrBlank()) {
            // Derives the name from the part before "@". Dots and underscores become spaces, each
            // word keeps only its letters, and the first letter is title-cased. For example,
            // "maria.jose_silva" gives "Maria Jose Silva" and "joao123" gives "Joao".
            val nome = email.substringBefore("@").replace('.', ' ').replace('_', ' ')
                .split(" ").filter { it.isNotBlank() }
                .joinToString(" ") { w -> w.filter { it.isLetter() }.replaceFirstChar { c -> c.titlecase(PT_BR) } }
                .trim()
            // A local part with no letters, such as "123", leaves nome blank, so the fallback name
            // is saved instead.
            Repo.updateSettings { it.copy(userEmail = email, userName = nome.ifBlank { "Irmão(ã)" }) }
        } else error.value = "Nenhuma conta foi escolhida. Toque no botão para tentar de novo."
    }
    val logo = rememberBitmap("asset:logo.png", 300)
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Box draws children in declaration order, so the three decorative shapes sit behind the
    // Column declared after them.
    Box(modifier = Modifier.fillMaxSize().background(Brand.Navy), contentAlignment = Alignment.TopStart) {
        // halo de luz decorativo do hero
        Box(
            Modifier
                .size(520.dp)
                .offset(x = (-120).dp, y = (-160).dp)
                .border(1.dp, Color.White.copy(alpha = 0.08f), CircleShape),
        )
        // The inner ring is smaller and slightly more opaque, shifted less than the outer one so
        // the two rings are not concentric.
        Box(
            Modifier
                .size(380.dp)
                .offset(x = (-50).dp, y = (-90).dp)
                .border(1.dp, Color.White.copy(alpha = 0.1f), CircleShape),
        )
        // This filled circle is aligned to the bottom-end corner, then pushed 140dp right and
        // 220dp up, so part of it falls off screen beside the sheet.
        Box(
            Modifier
                .size(300.dp)
                .align(Alignment.BottomEnd)
                .offset(x = 140.dp, y = (-220).dp)
                .clip(CircleShape)
                .background(Brand.Blue.copy(alpha = 0.18f)),
        )

        // The hero takes weight(1f), so the sheet is measured at its natural height first and the
        // hero centres its content in whatever height is left.
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // ── hero ──
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier.size(112.dp).clip(RoundedCornerShape(30.dp)).background(Color.White),
                    contentAlignment = Alignment.Center,
                ) {
                    if (logo != null) {
                        Image(bitmap = logo.asImageBitmap(), contentDescription = "Logo",
                            modifier = Modifier.size(96.dp), contentScale = ContentScale.Fit)
                    }
                }
                Spacer(Modifier.height(28.dp))
                Text("ASSEMBLEIA DE DEUS · PE", color = Color(0xFF9FC4F5), letterSpacing = 2.sp,
                    style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.height(8.dp))
                Text("CTU Várzea", color = Color.White, style = MaterialTheme.typography.displaySmall)
                Spacer(Modifier.height(8.dp))
                Text(
                    "Aniversariantes, agenda da igreja e artes prontas para compartilhar.",
                    color = Color(0xFFD6E4F7), textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.widthIn(max = 300.dp),
                )
            }

            // ── bottom-sheet de login ──
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
                color = MaterialTheme.colorScheme.surface) {
                // navigationBarsPadding keeps the button and text above the system navigation bar.
                Column(
                    modifier = Modifier.navigationBarsPadding().padding(start = 24.dp, top = 32.dp, end = 24.dp, bottom = 32.dp),
                    verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
                ) {
                    Text("Bem-vindo", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleLarge)
                    Spacer(Modifier.height(8.dp))
                    Text("Entre com sua conta Google para acessar o app. Não precisa criar senha.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(20.dp))
                    // The button's only content is the drawn G, with no text label.
                    OutlinedButton(
                        onClick = { signIn(scope, error, picker, ctx) },
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                        shape = RoundedCornerShape(16.dp),
                    ) { GoogleG() }
                    // The extra spacer and the error text are composed only while error.value is
                    // non-null.
                    error.value?.let { Spacer(Modifier.height(12.dp)); Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                    Spacer(Modifier.height(16.dp))
                    Text("Seus dados ficam guardados neste aparelho e são usados apenas pela igreja.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }
}

private fun openAccountPicker(picker: ManagedActivityResultLauncher<Intent, ActivityResult>) {
    @Suppress("DEPRECATION")
    picker.launch(
        AccountManager.newChooseAccountIntent(
            null, null, arrayOf("com.google"), null, null, null, null,
        ),
    )
}

private fun signIn(
    scope: CoroutineScope,
    error: MutableState<String?>,
    picker: ManagedActivityResultLauncher<Intent, ActivityResult>,
    ctx: Context,
) {
    // Clears any earlier message so it disappears as soon as the user retries.
    error.value = null
    // sem client id configurado, usa o seletor de contas do sistema
    val clientId = BuildConfig.GOOGLE_CLIENT_ID
    // When clientId is blank, signIn opens the account chooser and returns before any coroutine
    // is launched.
    if (clientId.isBlank()) {
        openAccountPicker(picker)
        return
    }
    scope.launch {
        try {
            val g = GoogleAuth.pick(ctx)
            if (g == null) {
                openAccountPicker(picker)
                return@launch
            }
            val nome = g.displayName ?: listOfNotNull(g.givenName, g.familyName).joinToString(" ")
            Repo.updateSettings {
                it.copy(userEmail = g.id, userName = nome.ifBlank { g.id.substringBefore("@") })
            }
            GoogleAuth.connectCloudInBackground(g)
        } catch (_: GetCredentialCancellationException) {
            // fechou sem escolher
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            openAccountPicker(picker)
        }
    }
}

@Composable
private fun GoogleG() {
    // The canvas is 22dp square, so the stroke is 4.4dp. The blue bar is drawn after the arcs. It
    // starts at the centre, is one stroke tall around the vertical midline, and ends half an inset
    // short of the right edge.
    Canvas(Modifier.size(22.dp)) {
        // The stroke width is 20% of the shorter side, so it scales if the canvas size changes.
        val s = size.minDimension
        val stroke = s * 0.20f
        // arcos coloridos (vermelho, amarelo, verde, azul) — o "G" reconhecível
        val inset = stroke / 2f
        val arcSize = Size(size.width - stroke, size.height - stroke)
        val tl = Offset(inset, inset)
        val st = Stroke(width = stroke)
        // Angles are in degrees, clockwise from the 3 o'clock direction. Red covers 200 to 310,
        // yellow 130 to 200, green 40 to 130 and blue -40 to 40. Together they sweep 350 degrees,
        // leaving a 10-degree opening between 310 and 320 at the upper right.
        drawArc(Color(0xFFEA4335), startAngle = 200f, sweepAngle = 110f, useCenter = false, topLeft = tl, size = arcSize, style = st)
        drawArc(Color(0xFFFBBC05), startAngle = 130f, sweepAngle = 70f, useCenter = false, topLeft = tl, size = arcSize, style = st)
        drawArc(Color(0xFF34A853), startAngle = 40f, sweepAngle = 90f, useCenter = false, topLeft = tl, size = arcSize, style = st)
        drawArc(Color(0xFF4285F4), startAngle = -40f, sweepAngle = 80f, useCenter = false, topLeft = tl, size = arcSize, style = st)
        // barra horizontal do G
        drawRect(Color(0xFF4285F4),
            topLeft = Offset(size.width / 2f, size.height / 2f - stroke / 2f),
            size = Size(size.width / 2f - inset / 2f, stroke))
    }
}
