/*
 * Stand-in for Google sign-in through Credential Manager (Google's identity service is not rebuilt).
 * androidx.credentials takes it from the manifest Robolectric reads (pom.xml adds its <service> with
 * the meta-data androidx.credentials.CREDENTIAL_PROVIDER_KEY) when the system has no credential
 * service (AppRule turns off Robolectric's, an empty binder that never answers). It answers a
 * GetSignInWithGoogleOption with a GoogleIdTokenCredential for the test account [email]: its ID
 * token is a JWT (unsigned) with Google's issuer, aud = the option's server client id, the e-mail,
 * the name and an expiry, which SupabaseStub checks. [email] = null answers as a user who closed
 * the sheet.
 */
package stubs

import android.content.Context
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject

class GoogleSignInStandIn(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    companion object {
        @Volatile var email: String? = "maria.silva@example.com"
        @Volatile var name: String = "Maria Silva"

        fun idToken(email: String, name: String, clientId: String): String {
            fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            val now = System.currentTimeMillis() / 1000
            val claims = JSONObject().put("iss", "https://accounts.google.com").put("aud", clientId)
                .put("sub", email.hashCode().toString()).put("email", email).put("email_verified", true)
                .put("name", name).put("iat", now).put("exp", now + 3600)
            return b64("""{"alg":"none","typ":"JWT"}""") + "." + b64(claims.toString()) + "."
        }
    }

    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
        val who = email
        executor.execute {
            when {
                option == null -> callback.onError(NoCredentialException())
                who == null -> callback.onError(GetCredentialCancellationException())
                else -> callback.onResult(GetCredentialResponse(GoogleIdTokenCredential.Builder()
                    .setId(who).setDisplayName(name).setIdToken(idToken(who, name, option.serverClientId)).build()))
            }
        }
    }

    override fun onCreateCredential(
        context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException()) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }
}
