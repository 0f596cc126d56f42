/*
 * These Robolectric tests cover cloud sign-in and sync, driven through the Profile tab.
 * BuildConfig points at SupabaseStub's URL and key, and GoogleSignInStandIn answers sign-in with a
 * set e-mail and name. connect opens the tab, taps the connect button and waits for a condition.
 * settle then joins every coroutine still running in Sync's scope, so one step's uploads cannot
 * leak into the next step or the next test. The tests cover the first two-way sync with deletions
 * and photos; manual, change-driven and worker syncs; approval and the access screen; sign-in and
 * session errors; and local edits that must survive concurrent pulls.
 */
package br.org.daltetra.app

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import br.org.daltetra.app.data.ChurchEvent
import br.org.daltetra.app.data.Member
import br.org.daltetra.app.data.Notice
import br.org.daltetra.app.data.NoticeIcon
import br.org.daltetra.app.data.Repo
import br.org.daltetra.app.sync.Cloud
import br.org.daltetra.app.sync.Sync
import java.io.File
import java.util.concurrent.CyclicBarrier
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.GoogleSignInStandIn
import stubs.SupabaseStub

/** Jobs 17 and 18 through the CloudCard on the Profile tab, against the Supabase and Google stand-ins. */
@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    private val app = AppRule()
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(app).around(compose)
    private val maria = "maria.silva@example.com"
    private val stub = SupabaseStub(clientId = "web-client.apps.googleusercontent.com", admin = maria)
    private val saved = listOf(BuildConfig.SUPABASE_URL, BuildConfig.SUPABASE_KEY, BuildConfig.GOOGLE_CLIENT_ID)

    @Before fun pointAtTheStub() {
        BuildConfig.SUPABASE_URL = stub.url
        BuildConfig.SUPABASE_KEY = stub.key
        BuildConfig.GOOGLE_CLIENT_ID = stub.clientId
        GoogleSignInStandIn.email = maria
        GoogleSignInStandIn.name = "Maria Silva"
    }

    @After fun restore() {
        // settle runs first, so no job is still using the URL, key or stub when they are restored
        // and closed.
        settle()
        BuildConfig.SUPABASE_URL = saved[0]
        BuildConfig.SUPABASE_KEY = saved[1]
        BuildConfig.GOOGLE_CLIENT_ID = saved[2]
        stub.close()
    }

    /** Waits for Sync's queued and running jobs (requestSoon, launchNow), which outlive a test. */
    private fun settle() = runBlocking {
        // Reflection reads Sync's private scope, and the children of its Job cover both queued and
        // running work.
        val scope = Sync.javaClass.getDeclaredField("scope").apply { isAccessible = true }.get(Sync) as CoroutineScope
        // The loop repeats because a finishing job may launch another, and it ends only when a
        // pass finds no children.
        do { val jobs = scope.coroutineContext.job.children.toList(); jobs.forEach { it.join() } } while (jobs.isNotEmpty())
    }

    private fun wait(done: () -> Boolean) = compose.waitUntil(20_000, done)
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    /** Opens the Profile tab and taps the CloudCard's connect button; [done] tells when it is through. */
    private fun connect(done: () -> Boolean = { Cloud.status.value.lastSync > 0 && !Cloud.status.value.syncing }) {
        app.launch("tab/PROFILE")
        tap("Conectar com o Google")
        wait(done)
        // settle runs after the wait because the UI can meet the condition while a follow-up job
        // still runs.
        settle()
    }

    /**
     * Builds a full member row in the shape the tests write into the stub's tables, with deleted
     * false for a live row.
     */
    private fun member(id: String, name: String) = JSONObject().put("id", id).put("name", name).put("birth", "1980-02-03")
        .put("phone", "").put("neighborhood", "").put("occupation", "").put("departments", JSONArray()).put("deleted", false)
    private fun event(id: String, title: String) = JSONObject().put("id", id).put("title", title).put("date", "2025-06-01")
        .put("time", "22:00").put("place", "Templo").put("description", "").put("created_by", "Pedro").put("deleted", false)
    private fun user(email: String, name: String, approved: Boolean) =
        JSONObject().put("email", email).put("name", name).put("approved", approved)
    /**
     * The row's photo column holds "storage:" plus an object name, and this fetches that object's
     * bytes.
     */
    private fun photoOf(table: String, id: String) = stub.photo(stub.row(table, id)!!.getString("photo").removePrefix("storage:"))

    @Test fun connectingSendsThisPhonesDataAndBringsTheOtherPhones() {
        Repo.upsertMember(Member("n1", "Paulo Mendes", "1990-04-02", "81999990000"))
        Repo.setMemberPhoto("n1", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        Repo.upsertEvent(ChurchEvent("e1", "Culto de Jovens", "2025-05-10", "19:30", "Templo", "", true, "Maria Silva"))
        Repo.setNotices(listOf(Notice(NoticeIcon.CEIA, "Domingo", "Santa Ceia às 18h")))
        Repo.updateSettings { it.copy(verse = "O Senhor é o meu pastor") }
        stub.put("members", member("m6", "Rafael Costa"))
        // m6 exists in the cloud and is deleted on this phone, so the sync must send the deletion.
        Repo.deleteMember("m6")
        // what another phone wrote there
        stub.put("members", member("x1", "Rita Lopes").put("photo", "storage:x1-5.jpg").put("photo_version", 5))
        stub.putPhoto("x1-5.jpg", byteArrayOf(1, 2, 3))
        // A cloud row holding only its id and deleted=true must remove m1 from this phone.
        stub.put("members", JSONObject().put("id", "m1").put("deleted", true))
        stub.put("events", event("e9", "Vigília"))

        connect()
        // The signed-in account is the admin the stub was created with, so the card shows the
        // administrator status.
        compose.onNodeWithText("Conectado · administrador").assertExists()
        assertEquals("Paulo Mendes", stub.row("members", "n1")!!.getString("name"))
        // The local photo bytes were uploaded unchanged.
        assertArrayEquals(File(Repo.member("n1")!!.photo!!).readBytes(), photoOf("members", "n1"))
        assertEquals("Culto de Jovens", stub.row("events", "e1")!!.getString("title"))
        assertEquals("Santa Ceia às 18h", stub.row("shared_settings", "notices")!!.getJSONArray("value").getJSONObject(0).getString("main"))
        assertEquals("O Senhor é o meu pastor", stub.row("shared_settings", "art_texts")!!.getJSONObject("value").getString("verse"))
        assertTrue(stub.row("members", "m6")!!.getBoolean("deleted"))
        // Local members the cloud never had, such as m2, are uploaded as live rows.
        assertFalse(stub.row("members", "m2")!!.getBoolean("deleted"))
        // The cloud's photo version 5 and its three bytes are taken as they are.
        assertEquals(5L, Repo.member("x1")!!.photoVersion)
        assertArrayEquals(byteArrayOf(1, 2, 3), File(Repo.member("x1")!!.photo!!).readBytes())
        assertNull(Repo.member("m1"))
        assertEquals("Vigília", Repo.event("e9")!!.title)
    }

    @Test fun syncNowASoonSyncAfterAChangeAndTheWorkerEachSync() {
        connect()
        // A row added in the cloud after connecting shows up here only after Sincronizar agora.
        stub.put("events", event("e9", "Vigília"))
        tap("Sincronizar agora")
        wait { Repo.event("e9") != null }
        settle()
        // The local delete reaches the cloud without a tap, so a change alone starts a sync soon
        // after.
        Repo.deleteEvent("e9")
        wait { stub.row("events", "e9")!!.getBoolean("deleted") }
        settle()
        stub.put("shared_settings", JSONObject().put("key", "notices").put("value",
            JSONArray().put(JSONObject().put("icon", "ORACAO").put("top", "Sexta").put("main", "Culto de oração"))))
        // The periodic work is found by its unique name. Meeting its constraints and period delay
        // makes the test driver run it now.
        val work = WorkManager.getInstance(app.app).getWorkInfosForUniqueWork("sync").get().single()
        WorkManagerTestInitHelper.getTestDriver(app.app)!!.run { setAllConstraintsMet(work.id); setPeriodDelayMet(work.id) }
        wait { Repo.notices.value.singleOrNull() == Notice(NoticeIcon.ORACAO, "Sexta", "Culto de oração") }
    }

    @Test fun aNewUserWaitsForApproval() {
        GoogleSignInStandIn.email = "joao.lima@example.com"
        GoogleSignInStandIn.name = "João Lima"
        stub.put("events", event("e9", "Vigília"))
        // The wait is for the new user row rather than the default condition.
        connect { stub.row("app_users", "joao.lima@example.com") != null && !Cloud.status.value.syncing }
        compose.onNodeWithText("Aguardando aprovação").assertExists()
        // Until approval, nothing is pulled (e9 is absent here) and nothing is pushed (m1 is
        // absent in the cloud).
        assertNull(Repo.event("e9"))
        assertNull(stub.row("members", "m1"))
        stub.row("app_users", "joao.lima@example.com")!!.run {
            // A new account is stored with approved false and role member.
            assertEquals("João Lima", getString("name")); assertFalse(getBoolean("approved")); assertEquals("member", getString("role"))
        }
        stub.put("app_users", user("joao.lima@example.com", "João Lima", true)) // an administrator approved
        tap("Sincronizar agora")
        wait { Repo.event("e9") != null && Cloud.status.value.lastSync > 0 && shown("Conectado") }
        // An approved account whose role is still member is not shown the access entry.
        compose.onNodeWithText("Quem tem acesso").assertDoesNotExist()
        val lastSync = Cloud.status.value.lastSync
        // a new process (no network needed) still knows the approval and the last sync
        Cloud.javaClass.getDeclaredField("prefs").apply { isAccessible = true }.set(Cloud, null)
        Cloud.update { Cloud.Status() }
        Cloud.init(app.app)
        assertEquals(Cloud.Access.APPROVED, Cloud.status.value.access)
        assertEquals(lastSync, Cloud.status.value.lastSync)
    }

    @Test fun theAdminApprovesPromotesAndRemovesOnTheAccessScreen() {
        stub.put("app_users", user("joao.lima@example.com", "João Lima", false))
        stub.put("app_users", user("pedro@example.com", "Pedro Alves", true))
        connect()
        tap("Quem tem acesso")
        wait { shown("João Lima") && shown("Pedro Alves") }
        // cards by e-mail: João, Maria (her own: no delete, switches off), Pedro; each has Aprovado, Administrador
        val switches = { compose.onAllNodes(isToggleable()) }
        // on(i) reads switch i's ToggleableState from semantics, and the waits poll it until the
        // change shows.
        fun on(i: Int) = switches()[i].fetchSemanticsNode().config[SemanticsProperties.ToggleableState] == ToggleableState.On
        // Switch 0 is the first card's Aprovado, and switch 1, clicked next, is its Administrador.
        switches()[0].performClick()
        wait { on(0) }
        assertTrue(stub.row("app_users", "joao.lima@example.com")!!.getBoolean("approved"))
        switches()[1].performClick()
        wait { on(1) }
        assertEquals("admin", stub.row("app_users", "joao.lima@example.com")!!.getString("role"))
        // Index 1 of the Remover buttons belongs to the third card, because the signed-in admin's
        // own card has none.
        compose.onAllNodesWithContentDescription("Remover")[1].performScrollTo().performClick()
        wait { !shown("Pedro Alves") }
        assertNull(stub.row("app_users", "pedro@example.com"))
    }

    @Test fun aRefusedSignInAnExpiredTokenAndARevokedSession() {
        // A client id the stub does not accept makes sign-in fail with status 400 and the message
        // below.
        BuildConfig.GOOGLE_CLIENT_ID = "another-client"
        connect { shown("Não deu para conectar à nuvem (400). Confira se o login com Google está ativo no Supabase.") }
        BuildConfig.GOOGLE_CLIENT_ID = stub.clientId
        tap("Conectar com o Google")
        wait { Cloud.status.value.lastSync > 0 && !Cloud.status.value.syncing }
        settle()
        // Only the access token is revoked here, so the next sync must refresh it and finish with
        // no error.
        stub.revoke(maria, refreshToo = false)
        val before = Cloud.status.value.lastSync
        tap("Sincronizar agora")
        wait { Cloud.status.value.lastSync > before && !Cloud.status.value.syncing }
        assertNull(Cloud.status.value.error)
        // Revoking the refresh token as well ends the session, and the connect button comes back.
        stub.revoke(maria)
        tap("Sincronizar agora")
        wait { shown("Sua sessão expirou. Entre de novo com o Google.") }
        compose.onNodeWithText("Conectar com o Google").assertExists()
    }

    @Test fun aPhotoChangedHereWinsOverTheCloudsUntilItIsSent() {
        connect()
        // A newer cloud photo, version 7, is written after connecting, and then the photo is
        // changed on this phone.
        stub.put("members", JSONObject().put("id", "m1").put("photo", "storage:m1-7.jpg").put("photo_version", 7))
        stub.putPhoto("m1-7.jpg", byteArrayOf(7))
        Repo.setMemberPhoto("m1", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        val mine = File(Repo.member("m1")!!.photo!!).readBytes()
        // The local change must be uploaded over version 7, and the local file must keep its own
        // bytes rather than take the cloud's.
        wait { photoOf("members", "m1") != null && !stub.row("members", "m1")!!.getString("photo").endsWith("-7.jpg") }
        settle()
        assertArrayEquals(mine, File(Repo.member("m1")!!.photo!!).readBytes())
        assertArrayEquals(mine, photoOf("members", "m1"))
    }

    @Test fun anEditSavedHereWhileAPullIsMergedIsKept() {
        Repo.upsertEvent(ChurchEvent("e1", "Culto de Jovens", "2025-05-10", "19:30", "Templo", "", true, "Maria Silva"))
        val cloudMember = Repo.member("m1")!!.copy(name = "Da nuvem")
        val cloudEvent = Repo.event("e1")!!.copy(title = "Da nuvem")
        // It runs 100 rounds so that many interleavings of the pull and the edit are tried.
        repeat(100) { i ->
            Repo.clearDirty("members", listOf("m1")); Repo.clearDirty("events", listOf("e1"))
            // The barrier releases the pull thread and the local edit at the same moment.
            val start = CyclicBarrier(2)
            val pull = thread {
                start.await()
                // Applying remote rows must not replace rows edited here since the last push,
                // whichever thread runs first.
                Repo.applyRemoteMembers(listOf(cloudMember), emptyList())
                Repo.applyRemoteEvents(listOf(cloudEvent), emptyList())
            }
            start.await()
            Repo.upsertMember(Repo.member("m1")!!.copy(name = "Daqui $i"))
            Repo.upsertEvent(Repo.event("e1")!!.copy(title = "Daqui $i"))
            pull.join()
            assertEquals("Daqui $i", Repo.member("m1")!!.name)
            assertEquals("Daqui $i", Repo.event("e1")!!.title)
        }
    }
}
