package br.org.daltetra.app.sync

import android.content.Context
import android.content.SharedPreferences
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import br.org.daltetra.app.data.ChurchEvent
import br.org.daltetra.app.data.Member
import br.org.daltetra.app.data.Repo
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Coordenador da sincronização. Trabalha em ida-e-volta: baixa o que mudou
 * na nuvem e o que mudou aqui sobe.
 *
 * Toda mudança nos dados pede uma sincronização com uma pequena espera, para
 * vários toques virarem um envio só. A WorkManager também tenta sozinha de
 * seis em seis horas, só quando há internet.
 */
object Sync {
    private lateinit var appContext: Context
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Mutex()
    private var pending: Job? = null

    fun init(context: Context) {
        // A second call returns here, so the change listener and the periodic work are registered
        // only once per process.
        if (this::appContext.isInitialized) return
        appContext = context.applicationContext
        Cloud.init(appContext)
        Repo.init(appContext)
        Repo.onLocalChange = { requestSoon() }
        if (Cloud.configured) {
            val request = PeriodicWorkRequestBuilder<SyncWorker>(6, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            // KEEP leaves an already scheduled "sync" work untouched, so calling init on every
            // start does not restart the six-hour period.
            WorkManager.getInstance(appContext)
                .enqueueUniquePeriodicWork(
                    "sync",
                    ExistingPeriodicWorkPolicy.KEEP,
                    request,
                )
        }
    }

    /** Agenda uma sincronização depois de um pequeno respiro. */
    fun requestSoon(delayMs: Long = 2500) {
        if (!Cloud.configured || !Cloud.status.value.signedIn) return
        // Each new request cancels the waiting one, so a burst of edits within 2500 ms ends in a
        // single run.
        pending?.cancel()
        pending = scope.launch {
            delay(delayMs)
            runNow()
        }
    }

    /** Sincronização imediata. */
    fun launchNow() {
        scope.launch { runNow() }
    }

    /**
     * Baixa o que mudou e envia o que foi mexido. Devolve uma mensagem amigável
     * quando algo falha, ou null.
     */
    suspend fun runNow(): String? = lock.withLock {
        // Checked again inside the lock because sign-in state may have changed while this call
        // waited for a running sync.
        if (!Cloud.configured || !Cloud.status.value.signedIn) return null
        Cloud.update { it.copy(syncing = true, error = null) }
        var error: String? = null
        try {
            // Só sincroniza quando o acesso foi aprovado.
            Cloud.requestAccess(Repo.settings.value.userName)
            // When access is not approved, nothing is sent or received, no error is reported and
            // lastSync stays as it was.
            if (Cloud.status.value.access == Cloud.Access.APPROVED) {
                syncMembers()
                syncEvents()
                syncShared()
                Cloud.update {
                    it.copy(lastSync = System.currentTimeMillis())
                }
            }
        } catch (e: Cloud.HttpError) {
            error = when (e.code) {
                401 -> "Sua sessão expirou. Entre de novo com o Google."
                else -> "O servidor recusou (${e.code})."
            }
        } catch (e: Exception) {
            // Sem rede ou serviço fora do ar: os dados seguem no celular.
            error = "Sem conexão com a nuvem agora. " +
                "Os dados ficam guardados no celular e sobem depois."
        }
        // Runs after success and after any caught failure, so busy is cleared and a successful run
        // erases the previous error.
        Cloud.update { it.copy(syncing = false, error = error) }
        error
    }

    private fun prefs(): SharedPreferences =
        appContext.getSharedPreferences("ctu_sync", Context.MODE_PRIVATE)

    private fun cursor(table: String): String? = prefs().getString("cursor_$table", null)

    private fun setCursor(table: String, value: String?) {
        // A null marker is never written, so an empty batch keeps the previous cursor instead of
        // making the next run start over.
        if (value != null) prefs().edit().putString("cursor_$table", value).apply()
    }

    /** Maior carimbo de atualização entre as linhas (marcador do próximo lote). */
    private fun JSONArray.maxUpdated(current: String?): String? {
        var max = current
        for (i in 0 until length()) {
            val value = getJSONObject(i).optString("updated_at")
            // Compares the text, not parsed times, so ordering holds only while every updated_at
            // uses the same fixed-width format.
            if (value.isNotBlank() && (max == null || value > max)) max = value
        }
        return max
    }

    // ---------- membros ----------

    private fun syncMembers() {
        // A primeira vez neste aparelho faz uma amarração: pessoa já cadastrada
        // que ainda não está na nuvem é marcada como alterada para subir.
        val firstRun = cursor("members") == null

        val rows = Cloud.changedSince("members", cursor("members"))
        val upserts = mutableListOf<Member>()
        val removals = mutableListOf<String>()
        for (i in 0 until rows.length()) {
            val row = rows.getJSONObject(i)
            val id = row.getString("id")
            if (row.optBoolean("deleted")) {
                removals.add(id)
            } else {
                upserts.add(memberFromRow(row))
            }
        }
        Repo.applyRemoteMembers(upserts, removals)
        // The cursor moves only after the rows were applied; if applying throws, the same batch is
        // fetched again next time.
        setCursor("members", rows.maxUpdated(cursor("members")))

        // firstRun was read before the cursor was set above, so this reconciliation happens only
        // on the first pass.
        if (firstRun) {
            val cloudIds = Cloud.allIds("members")
            Repo.markAllMembersDirty(Repo.members.value.map { it.id }.filterNot(cloudIds::contains))
        }
        pushMembers()
    }

    private fun memberFromRow(row: JSONObject): Member {
        val id = row.getString("id")
        val departments = row.optJSONArray("departments")
        val version = row.optLong("photo_version", 0)
        // For a JSON null, optString gives the text "null", which is treated here as no photo.
        val remotePhoto = row.optString("photo").takeIf { it.isNotBlank() && it != "null" }
        val photo = when {
            remotePhoto == null -> null
            // "storage:" marks a remote file name, which is turned into a local path on this
            // device.
            remotePhoto.startsWith("storage:") ->
                localPhotoFor(id, remotePhoto.removePrefix("storage:"))
            else -> remotePhoto
        }
        return Member(
            id = id,
            name = row.optString("name"),
            birth = row.optString("birth").takeIf { it != "null" } ?: "",
            phone = row.optString("phone"),
            neighborhood = row.optString("neighborhood"),
            occupation = row.optString("occupation"),
            departments = departments?.let { arr ->
                (0 until arr.length()).map { arr.getString(it) }
            } ?: emptyList(),
            photo = photo,
            photoVersion = version,
        )
    }

    /** Garante a foto local correspondente ao arquivo remoto de uma versão. */
    private fun localPhotoFor(id: String, storageFile: String): String? {
        val target = File(Repo.photosDir, "$id.jpg")
        // O identificador tem de virar um único nome de arquivo dentro da pasta de fotos.
        if (target.name != "$id.jpg") return null
        // Registro mexido aqui e ainda não enviado vence, como em Repo.applyRemoteMembers: a foto
        // dele não é sobrescrita pela da nuvem.
        if (id in Repo.dirty("members")) return Repo.member(id)?.photo
        // The preference records which remote file the local copy came from, so the photo is
        // downloaded again only when that name changes or the file is gone.
        val alreadyHere = prefs().getString(photoKey(id), null) == storageFile
        if (alreadyHere && target.exists()) return target.absolutePath
        return try {
            val bytes = Cloud.downloadPhoto(storageFile)
            target.writeBytes(bytes)
            // Saved only after the bytes were written, so a failed write does not mark the photo
            // as present.
            prefs().edit().putString(photoKey(id), storageFile).apply()
            target.absolutePath
        } catch (e: Exception) {
            // Sem conseguir baixar a foto agora, mantém o caminho atual deste
            // aparelho (se houver) em vez de apagar a imagem da pessoa.
            Repo.member(id)?.photo
        }
    }

    private fun photoKey(memberId: String) = "photo_$memberId"

    private fun pushMembers() {
        val ids = Repo.dirty("members")
        if (ids.isEmpty()) return
        // Só limpa a marca de alterada se ninguém mexeu no registro enquanto a
        // subida rodava.
        val signedAt = ids.associateWith { Repo.memberSignature(it) }
        // Only removals that are also marked as changed are sent in this pass.
        val deleteIds = Repo.deleted("members").filter { it in ids }
        val rows = JSONArray()
        for (id in ids) {
            val member = Repo.member(id) ?: continue
            rows.put(memberToRow(member))
        }
        Cloud.upsert("members", rows)
        Cloud.markDeleted("members", deleteIds)
        // Deletion marks are forgotten only after the upsert and the delete both succeeded; a
        // thrown error leaves them to be retried.
        Repo.forgetDeleted("members", deleteIds)
        // A record edited during the upload keeps its mark and goes up again on the next run.
        Repo.clearDirty("members", ids) { id ->
            signedAt[id] == Repo.memberSignature(id)
        }
    }

    private fun memberToRow(member: Member): JSONObject {
        val photo: Any = when {
            member.photo.isNullOrBlank() -> JSONObject.NULL
            // A value starting with "/" is a local file path; any other value is already remote
            // and is sent as it is.
            member.photo.startsWith("/") -> {
                // Ainda é um caminho local: sobe o arquivo (mudou a versão ou
                // nunca foi enviado) e guarda o caminho remoto.
                val fileName = "${member.id}-${member.photoVersion}.jpg"
                if (prefs().getString(photoKey(member.id), null) != fileName) {
                    val file = File(member.photo)
                    if (file.exists()) {
                        Cloud.uploadPhoto(fileName, file.readBytes())
                        prefs().edit().putString(photoKey(member.id), fileName).apply()
                    }
                }
                "storage:$fileName"
            }
            else -> member.photo
        }
        // A birth date that does not parse as yyyy-MM-dd is sent as JSON null instead of the raw
        // text.
        val birth: Any = runCatching {
            java.time.LocalDate.parse(member.birth).toString()
        }.getOrNull() ?: JSONObject.NULL

        return JSONObject().apply {
            put("id", member.id)
            put("name", member.name)
            put("birth", birth)
            put("phone", member.phone)
            put("neighborhood", member.neighborhood)
            put("occupation", member.occupation)
            put("departments", JSONArray(member.departments))
            put("photo", photo)
            put("photo_version", member.photoVersion)
            // Rows always go up as not deleted; markDeleted sets the flag afterwards for the
            // removed ones.
            put("deleted", false)
        }
    }

    // ---------- eventos ----------

    private fun syncEvents() {
        // Amarração da primeira vez: evento local que não está na nuvem é novo.
        val firstRun = cursor("events") == null

        val rows = Cloud.changedSince("events", cursor("events"))
        val upserts = mutableListOf<ChurchEvent>()
        val removals = mutableListOf<String>()
        for (i in 0 until rows.length()) {
            val row = rows.getJSONObject(i)
            if (row.optBoolean("deleted")) {
                removals.add(row.getString("id"))
            } else {
                upserts.add(
                    ChurchEvent(
                        id = row.getString("id"),
                        title = row.optString("title"),
                        date = row.optString("date").takeIf { it != "null" } ?: "",
                        time = row.optString("time"),
                        place = row.optString("place"),
                        description = row.optString("description"),
                        includeInNotices = row.optBoolean("include_in_notices", true),
                        createdBy = row.optString("created_by"),
                    )
                )
            }
        }
        Repo.applyRemoteEvents(upserts, removals)
        setCursor("events", rows.maxUpdated(cursor("events")))

        if (firstRun) {
            val cloudIds = Cloud.allIds("events")
            Repo.markAllEventsDirty(Repo.events.value.map { it.id }.filterNot(cloudIds::contains))
        }

        // envia
        val ids = Repo.dirty("events")
        if (ids.isEmpty()) return
        val signedAt = ids.associateWith { Repo.eventSignature(it) }
        val deleteIds = Repo.deleted("events").filter { it in ids }
        val array = JSONArray()
        for (id in ids) {
            val event = Repo.event(id) ?: continue
            val date: Any = runCatching {
                java.time.LocalDate.parse(event.date).toString()
            }.getOrNull() ?: JSONObject.NULL
            array.put(
                JSONObject().apply {
                    put("id", event.id)
                    put("title", event.title)
                    put("date", date)
                    put("time", event.time)
                    put("place", event.place)
                    put("description", event.description)
                    put("include_in_notices", event.includeInNotices)
                    put("created_by", event.createdBy)
                    put("deleted", false)
                }
            )
        }
        Cloud.upsert("events", array)
        Cloud.markDeleted("events", deleteIds)
        Repo.forgetDeleted("events", deleteIds)
        Repo.clearDirty("events", ids) { id ->
            signedAt[id] == Repo.eventSignature(id)
        }
    }

    // ---------- textos compartilhados ----------

    private fun syncShared() {
        val rows = Cloud.changedSince("shared_settings", cursor("shared"))
        for (i in 0 until rows.length()) {
            val row = rows.getJSONObject(i)
            // Unknown keys are ignored, but they still move the cursor forward.
            when (row.getString("key")) {
                "notices" -> {
                    val list = row.optJSONArray("value")
                    if (list != null) Repo.applyRemoteNotices(Repo.noticesFromJson(list))
                }
                "art_texts" -> {
                    val map = row.optJSONObject("value")
                    if (map != null) Repo.applyRemoteArtTexts(map)
                }
            }
        }
        setCursor("shared", rows.maxUpdated(cursor("shared")))

        // envia só o que este aparelho mexeu
        val keys = Repo.dirty("shared")
        if (keys.isEmpty()) return
        val array = JSONArray()
        // Keeps the exact text that was sent, so the dirty mark is cleared only if the current
        // value still serializes the same.
        val sent = HashMap<String, String>()
        for (key in keys) {
            val value: Any = when (key) {
                "notices" -> Repo.noticesToJson(Repo.notices.value)
                "art_texts" -> Repo.artTextsJson()
                else -> continue
            }
            sent[key] = value.toString()
            array.put(JSONObject().apply { put("key", key); put("value", value) })
        }
        // Shared rows are matched on key, so each key has a single row in the cloud.
        Cloud.upsert("shared_settings", array, onConflict = "key")
        Repo.clearDirty("shared", keys) { key ->
            when (key) {
                "notices" -> Repo.noticesToJson(Repo.notices.value).toString() == sent[key]
                "art_texts" -> Repo.artTextsJson().toString() == sent[key]
                else -> true
            }
        }
    }

    /** Apaga os marcadores de sincronização e das fotos enviadas. */
    fun reset() {
        // Erases the cursors and the photo markers, so the next run acts as a first run,
        // downloading everything and uploading photos again.
        prefs().edit().clear().apply()
    }
}
