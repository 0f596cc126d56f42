/*
 * Checks sign-in from a logged-out start, since AppRule with user = null opens the login screen.
 * Each test drives either the account chooser, whose result the Robolectric shadow delivers, or
 * the Google sign-in path against a SupabaseStub. Results are read from Repo.settings and from the
 * greeting on the home screen.
 */
package br.org.daltetra.app

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import br.org.daltetra.app.data.Repo
import br.org.daltetra.app.sync.Cloud
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.GoogleSignInStandIn
import stubs.SupabaseStub

/** Jobs 1 and 2: the app starts on the login screen; the account chooser or Google sign-in logs in. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val app = AppRule(user = null)
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    @Test fun startsOnLoginAndTheChosenAccountLogsIn() {
        val scenario = app.launch()
        compose.onNodeWithText("Bem-vindo").assertExists()
        // Clicks the clickable node that is not the welcome text, which is the sign-in button.
        compose.onNode(hasClickAction() and hasText("Bem-vindo").not()).performClick()
        scenario.onActivity { a ->
            val chooser = shadowOf(a).nextStartedActivityForResult
            // The chooser must be limited to Google accounts.
            assertEquals("com.google", chooser.intent.getStringArrayExtra("allowableAccountTypes")?.single())
            // The picked account comes back in KEY_ACCOUNT_NAME, with no display name supplied.
            shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK,
                Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "joao.carlos_lima2@gmail.com"))
        }
        compose.waitForIdle()
        assertEquals("joao.carlos_lima2@gmail.com", Repo.settings.value.userEmail)
        // The user name is expected to come from the address alone. Its local part is split at the
        // dot and underscore, the trailing digits are dropped and each word is capitalised.
        assertEquals("Joao Carlos Lima", Repo.settings.value.userName)
        compose.onNodeWithText("Olá, Joao!").assertExists()
        compose.onNodeWithText("Aniversários").assertExists()
    }

    @Test fun withAClientIdTheButtonSignsInWithGoogleAndConnectsTheCloud() {
        val stub = SupabaseStub(clientId = "web-client.apps.googleusercontent.com", admin = "ana.lima@example.com")
        // BuildConfig values are global and are pointed at the stub here. They are saved first and
        // restored in finally, so later tests see the originals.
        val saved = listOf(BuildConfig.SUPABASE_URL, BuildConfig.SUPABASE_KEY, BuildConfig.GOOGLE_CLIENT_ID)
        BuildConfig.SUPABASE_URL = stub.url; BuildConfig.SUPABASE_KEY = stub.key; BuildConfig.GOOGLE_CLIENT_ID = stub.clientId
        GoogleSignInStandIn.email = "ana.lima@example.com"; GoogleSignInStandIn.name = "Ana Lima"
        try {
            app.launch()
            compose.onNode(hasClickAction()).performClick()
            // Waits for a finished sync, meaning lastSync is set and syncing is false.
            compose.waitUntil(20_000) { Cloud.status.value.lastSync > 0 && !Cloud.status.value.syncing }
            assertEquals("ana.lima@example.com", Repo.settings.value.userEmail)
            assertEquals("Ana Lima", Repo.settings.value.userName)
            compose.onNodeWithText("Olá, Ana!").assertExists()
            // The stub's members table must now hold m1, so local data was pushed after sign-in.
            assertEquals("Ana Beatriz Souza", stub.row("members", "m1")?.getString("name"))
        } finally {
            BuildConfig.SUPABASE_URL = saved[0]; BuildConfig.SUPABASE_KEY = saved[1]; BuildConfig.GOOGLE_CLIENT_ID = saved[2]
            // Runs even when an assertion above fails.
            stub.close()
        }
    }

    @Test fun aCancelledChooserStaysOnLogin() {
        val scenario = app.launch()
        compose.onNode(hasClickAction()).performClick()
        scenario.onActivity { a ->
            shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        }
        compose.onNodeWithText("Nenhuma conta foi escolhida. Toque no botão para tentar de novo.").assertExists()
        // No email is stored after a cancel.
        assertEquals("", Repo.settings.value.userEmail)
    }
}
