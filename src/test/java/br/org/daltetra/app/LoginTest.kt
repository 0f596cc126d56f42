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
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 1 and 2: the app starts on the login screen; the account chooser's pick logs in. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val app = AppRule(user = null)
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    @Test fun startsOnLoginAndTheChosenAccountLogsIn() {
        val scenario = app.launch()
        compose.onNodeWithText("Bem-vindo").assertExists()
        compose.onNode(hasClickAction() and hasText("Bem-vindo").not()).performClick()
        scenario.onActivity { a ->
            val chooser = shadowOf(a).nextStartedActivityForResult
            assertEquals("com.google", chooser.intent.getStringArrayExtra("allowableAccountTypes")?.single())
            shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK,
                Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "joao.carlos_lima2@gmail.com"))
        }
        compose.waitForIdle()
        assertEquals("joao.carlos_lima2@gmail.com", Repo.settings.value.userEmail)
        assertEquals("Joao Carlos Lima", Repo.settings.value.userName)
        compose.onNodeWithText("Olá, Joao!").assertExists()
        compose.onNodeWithText("Aniversários").assertExists()
    }

    @Test fun aCancelledChooserStaysOnLogin() {
        val scenario = app.launch()
        compose.onNode(hasClickAction()).performClick()
        scenario.onActivity { a ->
            shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        }
        compose.onNodeWithText("Nenhuma conta foi escolhida. Toque no botão para tentar de novo.").assertExists()
        assertEquals("", Repo.settings.value.userEmail)
    }
}
