/*
 * Small working replacement of the Supabase project that sync/Cloud.kt talks to, on this machine's
 * loopback (127.0.0.1, port 0 = any free one), data in memory. It does what Cloud calls:
 *  - auth: POST /auth/v1/token?grant_type=id_token (a Google ID token from GoogleSignInStandIn,
 *    checked for issuer, aud = [clientId], expiry and e-mail) and grant_type=refresh_token (refresh
 *    tokens rotate); it issues access tokens it checks on every other call; [revoke] ends a session.
 *  - PostgREST /rest/v1/TABLE for members, events, shared_settings, app_users: GET with select,
 *    order, limit and col=eq.V / col=gt.V filters; POST upserts (on_conflict must be the table's key;
 *    Prefer resolution=merge-duplicates merges the given columns, ignore-duplicates keeps the row);
 *    DELETE by filters. Unknown columns are refused. updated_at is set on every write, fixed-width
 *    and increasing, so cursors work.
 *  - Row rules: only approved users read or write the data tables and the photos; a user reads its
 *    own app_users row and may insert it (forced to approved=false, role=member); only admins list,
 *    change or remove app_users. The first administrator is the [admin] option.
 *  - Storage bucket "photos": POST /storage/v1/object/photos/NAME (x-upsert),
 *    GET /storage/v1/object/authenticated/photos/NAME.
 * Started by the tests; by hand see README ("Stand-ins").
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class SupabaseStub(val clientId: String, val admin: String, val key: String = "stub-anon-key", port: Int = 0) : AutoCloseable {
    private val columns = mapOf(
        "members" to "id name birth phone neighborhood occupation departments photo photo_version deleted updated_at",
        "events" to "id title date time place description include_in_notices created_by deleted updated_at",
        "shared_settings" to "key value updated_at",
        "app_users" to "email name approved role updated_at",
    ).mapValues { it.value.split(" ") }
    private val defaults = mapOf("deleted" to false, "approved" to false, "role" to "member")
    private val tables = columns.mapValues { LinkedHashMap<String, JSONObject>() }
    private val photos = HashMap<String, ByteArray>()
    private val accessTokens = HashMap<String, String>()
    private val refreshTokens = HashMap<String, String>()
    private var lastMicros = 0L
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    private class Fail(val code: Int, msg: String) : Exception(msg)

    init {
        put("app_users", JSONObject().put("email", admin).put("name", "").put("approved", true).put("role", "admin"))
        server.createContext("/") { ex ->
            val (code, body) = try {
                synchronized(this) { handle(ex) }
            } catch (e: Fail) {
                e.code to JSONObject().put("message", e.message).toString().toByteArray()
            }
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
            ex.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)

    /** The table's key column: the only on_conflict target it has. */
    private fun pk(table: String) = columns.getValue(table)[0]

    // ---------- as the server itself (another phone's writes, checks) ----------

    /** Writes a row as a trigger-stamped upsert would (merge), bypassing the row rules. */
    @Synchronized fun put(table: String, row: JSONObject) {
        val rows = tables.getValue(table)
        val old = rows[row.getString(pk(table))]
        val merged = old ?: JSONObject().also { n -> columns.getValue(table).forEach { n.put(it, defaults[it] ?: JSONObject.NULL) } }
        row.keys().forEach { merged.put(it, row.get(it)) }
        rows[row.getString(pk(table))] = merged.put("updated_at", stamp())
    }
    @Synchronized fun row(table: String, id: String): JSONObject? = tables.getValue(table)[id]?.let { JSONObject(it.toString()) }
    @Synchronized fun photo(name: String): ByteArray? = photos[name]
    @Synchronized fun putPhoto(name: String, bytes: ByteArray) { photos[name] = bytes }
    /** Ends the sessions of [email]: its access and refresh tokens answer 401 / 400 from now on. */
    @Synchronized fun revoke(email: String, refreshToo: Boolean = true) {
        accessTokens.values.removeAll { it == email }
        if (refreshToo) refreshTokens.values.removeAll { it == email }
    }

    private fun stamp(): String {
        val now = System.currentTimeMillis() * 1000
        lastMicros = maxOf(now, lastMicros + 1)
        val t = Instant.ofEpochSecond(lastMicros / 1_000_000, lastMicros % 1_000_000 * 1000)
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx").withZone(ZoneOffset.UTC).format(t)
    }

    // ---------- HTTP ----------

    private fun handle(ex: HttpExchange): Pair<Int, ByteArray> {
        if (ex.requestHeaders.getFirst("apikey") != key) throw Fail(401, "Invalid API key")
        val path = ex.requestURI.rawPath.split("/").map { URLDecoder.decode(it, "UTF-8") }.drop(1)
        val query = (ex.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
            .map { p -> p.split("=", limit = 2).map { URLDecoder.decode(it, "UTF-8") } }.map { it[0] to it[1] }
        val body = ex.requestBody.readBytes()
        if (path.take(3) == listOf("auth", "v1", "token") && ex.requestMethod == "POST")
            return 200 to signIn(query.toMap()["grant_type"], JSONObject(String(body)))
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val email = accessTokens[bearer] ?: throw Fail(401, "JWT expired")
        val me = tables.getValue("app_users")[email]
        val approved = me?.optBoolean("approved") == true
        val isAdmin = approved && me?.optString("role") == "admin"
        if (path.take(2) == listOf("rest", "v1") && path.size == 3 && path[2] in tables)
            return rest(ex.requestMethod, path[2], query, body, ex.requestHeaders.getFirst("Prefer").orEmpty(), email, approved, isAdmin)
        if (path.take(3) == listOf("storage", "v1", "object")) {
            if (!approved) throw Fail(403, "new row violates row-level security policy")
            val rest = path.drop(3)
            return when {
                ex.requestMethod == "POST" && rest.size == 2 && rest[0] == "photos" -> {
                    if (rest[1] in photos && ex.requestHeaders.getFirst("x-upsert") != "true") throw Fail(409, "Duplicate")
                    photos[rest[1]] = body
                    200 to JSONObject().put("Key", "photos/${rest[1]}").toString().toByteArray()
                }
                ex.requestMethod == "GET" && rest.size == 3 && rest[0] == "authenticated" && rest[1] == "photos" ->
                    200 to (photos[rest[2]] ?: throw Fail(404, "Object not found"))
                else -> throw Fail(400, "Bucket not found")
            }
        }
        throw Fail(404, "Not found")
    }

    private fun signIn(grant: String?, body: JSONObject): ByteArray {
        val email = when (grant) {
            "id_token" -> {
                val claims = runCatching {
                    JSONObject(String(Base64.getUrlDecoder().decode(body.getString("id_token").split(".")[1])))
                }.getOrNull() ?: throw Fail(400, "Bad ID token")
                if (body.optString("provider") != "google" || claims.optString("iss") !in listOf("https://accounts.google.com", "accounts.google.com") ||
                    claims.optString("aud") != clientId || claims.optLong("exp") < System.currentTimeMillis() / 1000 ||
                    claims.optString("email").isBlank()) throw Fail(400, "Bad ID token")
                claims.getString("email")
            }
            "refresh_token" -> refreshTokens.remove(body.optString("refresh_token")) ?: throw Fail(400, "Invalid Refresh Token")
            else -> throw Fail(400, "unsupported_grant_type")
        }
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = email
        refreshTokens[refresh] = email
        return JSONObject().put("access_token", access).put("refresh_token", refresh).put("token_type", "bearer")
            .put("expires_in", 3600).put("user", JSONObject().put("email", email)).toString().toByteArray()
    }

    private fun rest(method: String, table: String, query: List<Pair<String, String>>, body: ByteArray, prefer: String,
                     email: String, approved: Boolean, admin: Boolean): Pair<Int, ByteArray> {
        val cols = columns.getValue(table)
        fun known(c: String) = c.also { if (it !in cols) throw Fail(400, "Could not find the '$it' column of '$table'") }
        val canRead = { r: JSONObject -> if (table == "app_users") admin || r.optString("email") == email else approved }
        val canWrite = if (table == "app_users") admin else approved
        val rows = tables.getValue(table)
        val filters = query.filter { it.first !in setOf("select", "order", "limit", "on_conflict") }.map { (c, v) ->
            known(c)
            val (op, arg) = v.split(".", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (op) {
                "eq" -> { r: JSONObject -> r.opt(c)?.toString() == arg }
                "gt" -> { r: JSONObject -> r.opt(c)?.takeIf { it != JSONObject.NULL }?.toString()?.let { it > arg } == true }
                else -> throw Fail(400, "unknown operator $op")
            }
        }
        val q = query.toMap()
        val matching = rows.values.filter { r -> canRead(r) && filters.all { it(r) } }
        when (method) {
            "GET" -> {
                var out = matching
                q["order"]?.let { o ->
                    val (c, dir) = o.split(".").let { known(it[0]) to it.getOrElse(1) { "asc" } }
                    out = out.sortedBy { it.opt(c)?.toString() ?: "" }.let { if (dir == "desc") it.reversed() else it }
                }
                q["limit"]?.let { out = out.take(it.toInt()) }
                val select = q["select"]?.takeIf { it != "*" }?.split(",")?.map(::known)
                return 200 to JSONArray(out.map { r -> if (select == null) r else JSONObject().also { p -> select.forEach { p.put(it, r.opt(it) ?: JSONObject.NULL) } } })
                    .toString().toByteArray()
            }
            "DELETE" -> {
                if (!canWrite) throw Fail(403, "permission denied for table $table")
                matching.forEach { rows.remove(it.getString(pk(table))) }
                return 204 to ByteArray(0)
            }
            "POST" -> {
                if ((q["on_conflict"] ?: pk(table)) != pk(table)) throw Fail(400, "no unique constraint matching the ON CONFLICT specification")
                val text = String(body).trim()
                val input = if (text.startsWith("[")) JSONArray(text) else JSONArray().put(JSONObject(text))
                val list = (0 until input.length()).map { input.getJSONObject(it) }
                list.forEach { r -> r.keys().forEach { known(it) } }
                // checked whole before any write, as one statement would be
                list.mapNotNull { r ->
                    val id = r.optString(pk(table)).ifBlank { throw Fail(400, "null value in column \"${pk(table)}\"") }
                    val exists = rows.containsKey(id)
                    when {
                        exists && "resolution=ignore-duplicates" in prefer -> null
                        exists && "resolution=merge-duplicates" !in prefer -> throw Fail(409, "duplicate key value violates unique constraint")
                        canWrite -> r
                        !exists && table == "app_users" && id == email -> JSONObject(r.toString()).put("approved", false).put("role", "member")
                        else -> throw Fail(403, "new row violates row-level security policy for table \"$table\"")
                    }
                }.forEach { put(table, it) }
                return 201 to ByteArray(0)
            }
        }
        throw Fail(405, "method not allowed")
    }
}

/** By hand: -Dport=54321 -DclientId=... -Dadmin=E-MAIL [-Dkey=...] (see README). */
fun main() {
    val stub = SupabaseStub(System.getProperty("clientId", "stub-client-id"), System.getProperty("admin", "admin@example.com"),
        System.getProperty("key", "stub-anon-key"), System.getProperty("port", "54321").toInt())
    println("Supabase stub at ${stub.url} (key ${stub.key}, client id ${stub.clientId}, admin ${stub.admin})")
}
