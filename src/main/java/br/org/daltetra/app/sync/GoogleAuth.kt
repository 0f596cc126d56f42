package br.org.daltetra.app.sync

import android.content.Context
import br.org.daltetra.app.BuildConfig
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Login com Google (Credential Manager). A credencial devolvida não é guardada
// aqui; quem chama decide o que fazer com ela.
object GoogleAuth {
    /**
     * SupervisorJob keeps one failed background connect from cancelling the scope, so later
     * launches still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Sem o client id web do Google configurado não fica disponível.
    val available: Boolean get() = BuildConfig.GOOGLE_CLIENT_ID.isNotBlank()

    // Abre a janelinha do Google e devolve a credencial SÓ da sessão (não salva).
    // Deve ser chamado a partir da tela principal (Activity) pra janela abrir.
    suspend fun pick(activityContext: Context): GoogleIdTokenCredential? {
        // Sempre abre o seletor Google (aceita reabrir depois de sair).
        val option = GetSignInWithGoogleOption.Builder(BuildConfig.GOOGLE_CLIENT_ID).build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        // Cancellation or lack of an account throws from getCredential; nothing here catches it,
        // so the caller must.
        val result = CredentialManager.create(activityContext).getCredential(activityContext, request)
        val cred = result.credential
        // Only a Google ID token credential is accepted; any other credential type gives null.
        return if (cred is CustomCredential &&
            cred.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) GoogleIdTokenCredential.createFrom(cred.data) else null
    }

    // Fire-and-forget: conecta a nuvem em segundo plano, sem esperar o resultado.
    fun connectCloudInBackground(g: GoogleIdTokenCredential) {
        // The returned message is dropped; the user sees errors only through the Cloud status
        // message.
        scope.launch { connectCloud(g) }
    }

    // Conecta a nuvem AGORA, na hora, e devolve o RESULTADO de verdade pra quem
    // chamou poder reagir (entrar no app, avisar erro). Sem configuração devolve
    // null; com erro, avisa no status e devolve a mensagem sem travar o app.
    suspend fun connectCloud(g: GoogleIdTokenCredential): String? = withContext(Dispatchers.IO) {
        if (!Cloud.configured) return@withContext null
        try {
            // Sync runs only after sign-in succeeds; a failure in either skips the rest.
            Cloud.signInWithGoogle(g.idToken)
            Sync.runNow()
        } catch (e: Cloud.HttpError) {
            val msg = "Não deu para conectar à nuvem (${e.code}). " +
                "Confira se o login com Google está ativo no Supabase."
            Cloud.update { it.copy(message = msg) }
            msg
        } catch (e: Exception) {
            val msg = "Sem internet para conectar à nuvem agora."
            Cloud.update { it.copy(message = msg) }
            msg
        }
    }
}
