/*
 * Keeps a signed-in session against a REST backend (auth, tables and storage) and publishes the
 * current state as a StateFlow of Status. init loads the saved preferences once, and it must run
 * before any other call that reads them. signInWithGoogle stores tokens through saveSession. Every
 * table, photo and access call then goes through request, which renews a token that is about to
 * expire, retries once after a 401 and signs out when renewal fails. All HTTP passes through
 * callBytes, which turns any non-2xx reply into HttpError, and every Status change goes through
 * update.
 */
package br.org.daltetra.app.sync

import android.content.Context
import android.content.SharedPreferences
import br.org.daltetra.app.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Acesso ao projeto Supabase (APIs REST de auth, tabelas e storage). O endereço e a chave vêm
 * das configurações do build; sem eles a nuvem fica desligada. A sessão fica salva, então o
 * SyncWorker sincroniza sem a tela aberta.
 */
object Cloud {
    /**
     * APPROVED only when this e-mail's app_users row has approved set to true; anything else,
     * including no row at all, is PENDING.
     */
    enum class Access { PENDING, APPROVED }

    data class Status(
        val signedIn: Boolean = false,
        val email: String = "",
        val access: Access = Access.PENDING,
        val admin: Boolean = false,
        val syncing: Boolean = false,
        val lastSync: Long = 0L,
        val error: String? = null,
        val message: String? = null,
    )

    /**
     * Carries the HTTP status, so refresh and request can tell 400 and 401 replies apart from
     * other failures.
     */
    class HttpError(val code: Int) : Exception("HTTP $code")

    data class AppUser(val email: String, val name: String, val approved: Boolean, val role: String)

    private const val BUCKET = "photos"
    /**
     * Holds the tokens, the expiry, the e-mail, the approval flags and last_sync. It is set once
     * by init, and any member that reads it earlier throws, as lateinit requires.
     */
    private lateinit var prefs: SharedPreferences
    private val _status = MutableStateFlow(Status())
    val status: StateFlow<Status> = _status.asStateFlow()

    /**
     * False when either build value is blank, so callers can check it before making any network
     * call.
     */
    val configured: Boolean
        get() = BuildConfig.SUPABASE_URL.isNotBlank() && BuildConfig.SUPABASE_KEY.isNotBlank()

    /**
     * The trailing slash is removed because every path starts with '/', so base + path never has a
     * double slash.
     */
    private val base get() = BuildConfig.SUPABASE_URL.trim().trimEnd('/')

    fun init(context: Context) {
        // Repeat calls return early, so the first context wins and the Status already published is
        // not reset.
        if (::prefs.isInitialized) return
        prefs = context.applicationContext.getSharedPreferences("ctu_cloud", Context.MODE_PRIVATE)
        val email = prefs.getString("email", "") ?: ""
        // O acesso lido na última sincronização vale até a próxima (também sem rede).
        val access = if (prefs.getBoolean("approved", false)) Access.APPROVED else Access.PENDING
        update {
            // signedIn depends only on a saved refresh token, not on whether the access token is
            // still valid; request renews the access token later.
            it.copy(signedIn = prefs.getString("refresh_token", null) != null, email = email,
                access = access, admin = prefs.getBoolean("admin", false), lastSync = prefs.getLong("last_sync", 0L))
        }
    }

    fun update(transform: (Status) -> Status) {
        // The lock makes read, transform and write one step, so two threads calling update at the
        // same time cannot lose each other's change.
        val s = synchronized(_status) { transform(_status.value).also { _status.value = it } }
        // A hora da última sincronização fica guardada com a sessão, como o acesso.
        if (::prefs.isInitialized && s.lastSync != prefs.getLong("last_sync", 0L)) prefs.edit().putLong("last_sync", s.lastSync).apply()
    }

    // ---------- sessão ----------

    fun signInWithGoogle(idToken: String) {
        val body = JSONObject().put("provider", "google").put("id_token", idToken)
        // With auth = false the project key is sent as the bearer, since there is no session yet.
        // An HttpError here propagates before saveSession runs, so error and message are not
        // cleared.
        saveSession(JSONObject(call("POST", "/auth/v1/token?grant_type=id_token", body.toString(), auth = false)))
        update { it.copy(error = null, message = null) }
    }

    private fun saveSession(o: JSONObject) {
        val email = o.optJSONObject("user")?.optString("email").orEmpty()
        // expires_at is in epoch seconds. With expires_in 3600 and a current time of 1,000,000 it
        // stores 1,003,600; 3600 is used when the reply has no expires_in.
        val edit = prefs.edit()
            .putString("access_token", o.getString("access_token"))
            .putString("refresh_token", o.getString("refresh_token"))
            .putLong("expires_at", System.currentTimeMillis() / 1000 + o.optLong("expires_in", 3600))
        // A reply without a user e-mail keeps the e-mail saved earlier.
        if (email.isNotBlank()) edit.putString("email", email)
        // commit writes synchronously, so the tokens are on disk before the caller moves on,
        // unlike the apply used for the access flags.
        edit.commit()
        update { it.copy(signedIn = true, email = prefs.getString("email", "") ?: "") }
    }

    private fun signOut() {
        // The e-mail and last_sync stay, so the next sign-in shows the same account. Approval and
        // admin are cleared and must be read again through requestAccess.
        prefs.edit().remove("access_token").remove("refresh_token").remove("expires_at")
            .remove("approved").remove("admin").commit()
        update { it.copy(signedIn = false, access = Access.PENDING, admin = false) }
    }

    /** Troca o refresh token por uma sessão nova; false se a nuvem o recusou. */
    private fun refresh(): Boolean {
        val token = prefs.getString("refresh_token", null) ?: return false
        return try {
            val body = JSONObject().put("refresh_token", token).toString()
            saveSession(JSONObject(call("POST", "/auth/v1/token?grant_type=refresh_token", body, auth = false)))
            true
        } catch (e: HttpError) {
            // Only 400 and 401 count as a refused token; other HTTP codes and network exceptions
            // propagate to the caller.
            if (e.code in 400..401) false else throw e
        }
    }

    // ---------- HTTP ----------

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** Chamada autenticada: renova a sessão vencida e, se ainda der 401, encerra a sessão. */
    private fun request(method: String, path: String, body: ByteArray? = null,
                        headers: Map<String, String> = emptyMap()): ByteArray {
        // Renews when fewer than 60 seconds remain. With expires_at 1,003,600 and now 1,003,550,
        // the check 1,003,540 < 1,003,550 is true, so refresh runs. A missing expires_at (0)
        // always triggers it. If refresh fails, the old token is still sent and the 401 branch
        // below handles the result.
        if (prefs.getLong("expires_at", 0) - 60 < System.currentTimeMillis() / 1000) refresh()
        return try {
            callBytes(method, path, body, headers, auth = true)
        } catch (e: HttpError) {
            // Only a 401 takes the renew-and-retry path; every other code reaches the caller
            // unchanged.
            if (e.code != 401) throw e
            // A refused refresh token ends the session before the original 401 is rethrown; a
            // non-400/401 error from refresh propagates instead.
            if (!refresh()) { signOut(); throw e }
            try {
                // There is only one retry, and callBytes reads the newly saved access token from
                // prefs.
                callBytes(method, path, body, headers, auth = true)
            } catch (again: HttpError) {
                if (again.code == 401) signOut()
                throw again
            }
        }
    }

    /**
     * Decodes the reply as UTF-8 and passes no extra headers; the auth endpoints use it.
     */
    private fun call(method: String, path: String, body: String?, auth: Boolean): String =
        String(callBytes(method, path, body?.toByteArray(), emptyMap(), auth), Charsets.UTF_8)

    private fun callBytes(method: String, path: String, body: ByteArray?,
                          headers: Map<String, String>, auth: Boolean): ByteArray {
        val conn = URL(base + path).openConnection() as HttpURLConnection
        try {
            // 15 s to connect and 30 s per read. A timeout surfaces as an IOException, not as an
            // HttpError.
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            conn.requestMethod = method
            conn.setRequestProperty("apikey", BuildConfig.SUPABASE_KEY)
            val token = if (auth) prefs.getString("access_token", null) else null
            // Without auth, or when no access token is saved, the project key is used as the
            // bearer token.
            conn.setRequestProperty("Authorization", "Bearer ${token ?: BuildConfig.SUPABASE_KEY}")
            conn.setRequestProperty("Content-Type", "application/json")
            // These are applied after the defaults, so a caller's header replaces them, as
            // uploadPhoto does with Content-Type image/jpeg.
            headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            if (body != null) {
                conn.doOutput = true
                conn.outputStream.use { it.write(body) }
            }
            val code = conn.responseCode
            // Any status outside 200..299 becomes HttpError before the body is read, so the error
            // body is never read.
            if (code !in 200..299) throw HttpError(code)
            return conn.inputStream.use { it.readBytes() }
        } finally {
            // Runs both on success and on every exception.
            conn.disconnect()
        }
    }

    /**
     * A blank reply body is parsed as an empty array instead of failing JSON parsing.
     */
    private fun rows(path: String) = JSONArray(String(request("GET", path), Charsets.UTF_8).ifBlank { "[]" })

    // ---------- tabelas ----------

    /** Linhas alteradas depois do marcador (updated_at), em ordem. */
    fun changedSince(table: String, cursor: String?): JSONArray =
        rows("/rest/v1/$table?select=*&order=updated_at.asc&limit=1000" +
            (cursor?.let { "&updated_at=gt.${enc(it)}" } ?: ""))

    fun allIds(table: String): Set<String> {
        // Returns only the ids of rows whose deleted is false; repeated ids collapse in the set.
        val arr = rows("/rest/v1/$table?select=id&deleted=eq.false")
        return (0 until arr.length()).map { arr.getJSONObject(it).getString("id") }.toSet()
    }

    fun upsert(table: String, rows: JSONArray, onConflict: String = "id") {
        // An empty batch sends no request at all.
        if (rows.length() == 0) return
        // merge-duplicates turns a conflict on the onConflict column into an update of that row.
        // return=minimal asks for no body, which callBytes still reads.
        request("POST", "/rest/v1/$table?on_conflict=$onConflict", rows.toString().toByteArray(),
            mapOf("Prefer" to "resolution=merge-duplicates,return=minimal"))
    }

    /** Exclusão lógica: a linha fica com deleted = true para os outros aparelhos saberem. */
    fun markDeleted(table: String, ids: Collection<String>) {
        // Each id becomes a row with only id and deleted set to true, and the rows go through
        // upsert. An empty collection therefore sends nothing.
        upsert(table, JSONArray(ids.map { JSONObject().put("id", it).put("deleted", true) }))
    }

    // ---------- fotos ----------

    fun uploadPhoto(name: String, bytes: ByteArray) {
        // With x-upsert true, a second upload under the same name replaces the stored object; the
        // name is URL-encoded into the path.
        request("POST", "/storage/v1/object/$BUCKET/${enc(name)}", bytes,
            mapOf("Content-Type" to "image/jpeg", "x-upsert" to "true"))
    }

    /**
     * Goes through request, so the user's session token is sent and renewed as needed.
     */
    fun downloadPhoto(name: String): ByteArray =
        request("GET", "/storage/v1/object/authenticated/$BUCKET/${enc(name)}")

    // ---------- acesso ----------

    /** Registra o pedido de acesso (uma vez) e lê se este e-mail já foi aprovado. */
    fun requestAccess(name: String) {
        val email = status.value.email
        // ignore-duplicates leaves an existing row for this e-mail as it is, so repeating the call
        // never resets the name or the approval.
        request("POST", "/rest/v1/app_users?on_conflict=email",
            JSONArray().put(JSONObject().put("email", email).put("name", name)).toString().toByteArray(),
            mapOf("Prefer" to "resolution=ignore-duplicates,return=minimal"))
        // optJSONObject(0) is null when no row comes back, which gives PENDING and admin false
        // below.
        val me = rows("/rest/v1/app_users?select=approved,role&email=eq.${enc(email)}").optJSONObject(0)
        // Saved with the session, so init restores the same access on the next start, even
        // offline.
        prefs.edit().putBoolean("approved", me?.optBoolean("approved") == true)
            .putBoolean("admin", me?.optString("role") == "admin").apply()
        update {
            it.copy(
                access = if (me?.optBoolean("approved") == true) Access.APPROVED else Access.PENDING,
                admin = me?.optString("role") == "admin",
            )
        }
    }

    fun listUsers(): List<AppUser> {
        val arr = rows("/rest/v1/app_users?select=email,name,approved,role&order=email.asc")
        // A missing name or role becomes an empty string and a missing approved becomes false; a
        // missing email throws.
        return (0 until arr.length()).map { i ->
            arr.getJSONObject(i).let { AppUser(it.getString("email"), it.optString("name"), it.optBoolean("approved"), it.optString("role")) }
        }
    }

    fun updateUser(email: String, approved: Boolean? = null, role: String? = null) {
        val row = JSONObject().put("email", email)
        // Only non-null arguments become columns of the row sent, so a call that passes only role
        // sends no approved value.
        approved?.let { row.put("approved", it) }
        role?.let { row.put("role", it) }
        upsert("app_users", JSONArray().put(row), onConflict = "email")
    }

    fun removeUser(email: String) {
        // This is a real delete by e-mail, unlike the deleted flag that markDeleted sets on table
        // rows.
        request("DELETE", "/rest/v1/app_users?email=eq.${enc(email)}")
    }
}
