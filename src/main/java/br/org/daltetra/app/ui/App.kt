/*
 * Chooses what to show from the repository settings: the login screen while logged out, otherwise
 * the detail screen at the top of a navigation stack, or a scaffold with tabs. The current tab and
 * the stack are kept in saveable strings so they survive recreation. A Nav built from getter and
 * setter lambdas reads and writes those strings. A pending route from the repository is consumed
 * once and becomes a tab switch or an opened detail. Back presses pop the stack first, then return
 * to the home tab.
 */
package br.org.daltetra.app.ui

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import br.org.daltetra.app.data.Repo
import br.org.daltetra.app.notifications.BirthdayNotifier

/** Raiz da navegação: tela de login se não autenticado, senão abas + pilha de detalhes. */
@Composable
fun CtuApp() {
    val settings by Repo.settings.collectAsState()
    if (!settings.loggedIn) {
        LoginScreen()
        return
    }
    // The tab is stored by its enum name and parsed back with valueOf, so the saved value must be
    // a valid Tab name.
    var tabRaw by rememberSaveable { mutableStateOf(Tab.HOME.name) }
    // The stack is one string joined with "|", and an empty string means an empty stack because
    // splitting it would give [""]. Entries therefore must not contain "|".
    var stackRaw by rememberSaveable { mutableStateOf("") }
    val nav = Nav(
        getTab = { Tab.valueOf(tabRaw) },
        setTab = { tabRaw = it.name },
        getStack = { if (stackRaw.isEmpty()) emptyList() else stackRaw.split("|") },
        setStack = { stackRaw = it.joinToString("|") },
    )

    // Aplica rota de tela pendente (abre direto a aba ou o item).
    val pending by Repo.pendingRoute.collectAsState()
    LaunchedEffect(pending) {
        val dest = pending ?: return@LaunchedEffect
        // Clearing the route relaunches this effect with null, which exits at the elvis return, so
        // each route is applied only once.
        Repo.pendingRoute.value = null
        if (dest.startsWith("tab/")) {
            // An unknown name makes valueOf throw, and runCatching drops the route without
            // navigating. For example, "tab/AGENDA" selects the Agenda tab.
            runCatching { Tab.valueOf(dest.removePrefix("tab/")) }.onSuccess { nav.go(it) }
        } else {
            // Other routes switch to home and then push the destination, so "member/42" shows
            // MemberScreen("42").
            nav.go(Tab.HOME)
            nav.open(dest)
        }
    }

    // Android 13+: pedir permissão de notificação ao abrir, se a pref estiver ligada.
    val ctx = LocalContext.current
    val notifPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) BirthdayNotifier.onPermissionGranted(ctx)
    }
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= 33 && settings.notificationsEnabled &&
            !BirthdayNotifier.canNotify(ctx)
        ) notifPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
    }

    val top = nav.top
    BackHandler(top != null) { nav.back() }
    // Botão voltar em uma aba não-inicial volta para a aba inicial; nela, sai do app
    BackHandler(top == null && nav.tab != Tab.HOME) { nav.go(Tab.HOME) }

    // Detalhes no topo da pilha têm prioridade sobre as abas
    if (top != null) {
        // The id is the text after the first "/", or "" if there is none, so "import" gives "".
        val id = top.substringAfter("/", "")
        // "settings" matches by prefix, while "import" and "access" must match exactly. An
        // unmatched entry pops itself in an effect.
        when {
            top.startsWith("member/") -> MemberScreen(id, nav)
            top.startsWith("memberEdit/") -> MemberEditScreen(if (id == "new") null else id, nav)
            top.startsWith("event/") -> EventEditorScreen(if (id == "new") null else id, nav)
            top.startsWith("artBirthday/") -> BirthdayArtScreen(if (id.isBlank() || id == "none") null else id, nav)
            top.startsWith("settings") -> ChurchSettingsScreen(nav)
            top == "import" -> ImportScreen(nav)
            top == "access" -> AccessScreen(nav)
            top.startsWith("poster/") -> PosterScreen(id, nav)
            else -> LaunchedEffect(top) { nav.back() }
        }
        // Returning here keeps the tab scaffold from composing underneath the detail screen.
        return
    }

    Scaffold(
        contentWindowInsets = WindowInsets(0),
        bottomBar = {
            NavigationBar(containerColor = MaterialTheme.colorScheme.surface, tonalElevation = 0.dp) {
                CtuAppNavItems(nav)
            }
        },
    ) { p ->
        Box(Modifier.fillMaxSize().padding(p), contentAlignment = Alignment.TopStart) {
            when (nav.tab) {
                Tab.HOME -> HomeScreen(nav)
                Tab.BIRTHDAYS -> BirthdaysScreen(nav)
                Tab.AGENDA -> AgendaScreen(nav)
                Tab.ARTS -> ArtsScreen(nav)
                Tab.PROFILE -> ProfileScreen(nav)
            }
        }
    }
}
