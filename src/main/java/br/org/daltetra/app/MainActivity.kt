package br.org.daltetra.app

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import br.org.daltetra.app.data.Repo
import br.org.daltetra.app.notifications.BirthdayNotifier
import br.org.daltetra.app.sync.Sync
import br.org.daltetra.app.ui.App

class MainActivity : ComponentActivity() {

    companion object {
        /** Extra de Intent com a rota do app para abrir direto. */
        const val EXTRA_ROUTE = "route"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // edge-to-edge — precisa vir ANTES do content
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // WebView: desenha o documento inteiro, não só a parte visível.
        WebView.enableSlowWholeDocumentDraw()
        Repo.init(this)
        Sync.init(this)
        // aniversários: canal de notificação + agendamento
        BirthdayNotifier.createChannel(this)
        BirthdayNotifier.schedule(this)
        handleIntent(intent)   // rota vinda da Intent de abertura
        setContent { App() }
    }

    override fun onResume() {
        super.onResume()
        // volta ao app = pede uma sincronização em breve
        Sync.requestSoon(500)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // getIntent() still returns the launch Intent here, so the new one is handled directly.
        handleIntent(intent)   // app já aberto
    }

    /**
     * A null Intent or a missing route extra leaves pendingRoute unchanged.
     */
    private fun handleIntent(intent: Intent?) {
        val route = intent?.getStringExtra(EXTRA_ROUTE) ?: return
        // Removed once read, so handling this same Intent again doesn't set the route a second
        // time.
        intent.removeExtra(EXTRA_ROUTE)   // consome uma vez
        Repo.pendingRoute.value = route
    }
}
