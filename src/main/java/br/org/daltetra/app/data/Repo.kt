/*
 * Keeps the app's members, calendar events, settings and shared notices in memory as StateFlows,
 * loaded once by init from private SharedPreferences and JSON files in internal storage (members
 * fall back to the bundled asset until the first save). Every local write rewrites the whole list,
 * republishes its flow and records the id in a persisted "dirty" set; deletions also go into a
 * "deleted" set, and each mark fires onLocalChange. The sync side reads those sets and clears them
 * with clearDirty and forgetDeleted once the cloud confirms. Incoming data passes through the
 * applyRemote methods, which skip any id still dirty, so unsent local edits win. init must run
 * before any other member, since the lateinit fields and file getters need it.
 */
package br.org.daltetra.app.data

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Repositório local. Lista de associados vem de um JSON em assets/members.json e
 * as alterações (inclusive fotos) ficam salvas no armazenamento interno do app.
 */
object Repo {
    /**
     * Holds the application context, so the singleton never keeps an Activity alive; whether it is
     * initialized is also the flag that makes init run only once.
     */
    private lateinit var appContext: Context
    private lateinit var prefs: SharedPreferences

    /**
     * Kept sorted by lowercase name, because both loadMembers and saveMembers sort before
     * publishing.
     */
    private val _members = MutableStateFlow<List<Member>>(emptyList())
    val members = _members.asStateFlow()

    /**
     * Kept sorted by dateTime; loadEvents and saveEvents both sort.
     */
    private val _events = MutableStateFlow<List<ChurchEvent>>(emptyList())
    val events = _events.asStateFlow()

    private val _settings = MutableStateFlow(AppSettings())
    val settings = _settings.asStateFlow()

    private val _notices = MutableStateFlow<List<Notice>>(emptyList())
    val notices = _notices.asStateFlow()

    val pendingRoute = MutableStateFlow<String?>(null)

    fun init(context: Context) {
        // A second call returns at once, so init can be called from several entry points without
        // reloading the data.
        if (::appContext.isInitialized) return
        appContext = context.applicationContext
        prefs = appContext.getSharedPreferences("ctu", Context.MODE_PRIVATE)
        _settings.value = readSettings()
        _members.value = loadMembers()
        _events.value = loadEvents()
        _notices.value = loadNotices()
    }

    // --- Sincronização entre aparelhos ---------------------------------------------
    // "Sujos" = alterados localmente e ainda não enviados; "apagados" = excluídos localmente e
    // ainda não confirmados na nuvem. Tudo persiste, então o que acontecer sem rede entra na próxima
    // sincronização. Sujos locais têm prioridade no merge (a edição local mais recente vence).
    private fun set(name: String): MutableSet<String> =
        HashSet(prefs.getStringSet(name, emptySet()) ?: emptySet())

    /** Marca o registro como alterado localmente e avisa [onLocalChange]. */
    @Synchronized
    private fun markDirty(kind: String, id: String) {
        // The set is copied by set() and written back whole, because the set handed out by
        // getStringSet must not be edited in place; apply() writes to disk asynchronously.
        val s = set("dirty_$kind"); s.add(id); prefs.edit().putStringSet("dirty_$kind", s).apply()
        // Runs on the caller's thread while this object's lock is held, once per marked id.
        onLocalChange?.invoke()
    }
    /** O que este aparelho alterou e ainda não enviou. */
    @Synchronized fun dirty(kind: String) = set("dirty_$kind")

    /** Para a sincronização verificar se um dirty ainda possui a mesma assinatura ao ser confirmado. */
    fun memberSignature(id: String): Int = member(id)?.hashCode() ?: 0
    /**
     * Both signatures are the record's hashCode, or 0 once the record is gone.
     */
    fun eventSignature(id: String): Int = event(id)?.hashCode() ?: 0
    @Synchronized
    fun clearDirty(kind: String, ids: Collection<String>, stillSame: (String) -> Boolean = { true }) {
        // Example: sync sends member a with signature 123; if the user edits a before
        // confirmation, stillSame sees a different hash and a stays dirty for the next round. The
        // default lambda clears every id given.
        val s = set("dirty_$kind"); for (id in ids) if (stillSame(id)) s.remove(id)
        prefs.edit().putStringSet("dirty_$kind", s).apply()
    }
    /** IDs apagados neste aparelho ainda não confirmados na nuvem (o sync precisa remover lá
     *  também, senão o próximo puxão reintroduziria o registro localmente). */
    @Synchronized fun deleted(kind: String) = set("deleted_$kind")
    @Synchronized
    private fun markDeleted(kind: String, id: String) {
        // Also marks the id dirty, so applyRemoteMembers and applyRemoteEvents skip it and a
        // remote copy cannot bring the record back before the deletion is pushed.
        val s = set("deleted_$kind"); s.add(id); prefs.edit().putStringSet("deleted_$kind", s).apply()
        markDirty(kind, id)
    }
    @Synchronized
    fun forgetDeleted(kind: String, ids: Collection<String>) {
        // Only the deleted set changes; the dirty mark is cleared separately through clearDirty.
        val s = set("deleted_$kind"); s.removeAll(ids.toSet())
        prefs.edit().putStringSet("deleted_$kind", s).apply()
    }

    /** Mescla mudanças vindas da nuvem na lista local, respeitando o que ainda não foi enviado. */
    @Synchronized
    fun applyRemoteMembers(changed: List<Member>, removedIds: Collection<String>) {
        // Returning early avoids rewriting the file and re-emitting the flow when nothing arrived.
        if (changed.isEmpty() && removedIds.isEmpty()) return
        val dirty = dirty("members")
        val map = _members.value.associateBy { it.id }.toMutableMap()
        // Example: dirty = {a}, changed = [a, b], removedIds = {a, c}: only b is replaced or added
        // and only c is removed. Duplicate ids in changed resolve to the last one.
        changed.forEach { if (it.id !in dirty) map[it.id] = it }
        removedIds.forEach { if (it !in dirty) map.remove(it) }
        // Map order does not matter because saveMembers re-sorts by name.
        saveMembers(map.values.toList())
    }

    @Synchronized
    fun applyRemoteEvents(changed: List<ChurchEvent>, removedIds: Collection<String>) {
        if (changed.isEmpty() && removedIds.isEmpty()) return
        val dirty = dirty("events")
        val map = _events.value.associateBy { it.id }.toMutableMap()
        changed.forEach { if (it.id !in dirty) map[it.id] = it }
        removedIds.forEach { if (it !in dirty) map.remove(it) }
        saveEvents(map.values.toList())
    }

    /**
     * Each id goes through markDirty, so onLocalChange fires once per id.
     */
    fun markAllMembersDirty(ids: Collection<String>) = ids.forEach { markDirty("members", it) }
    fun markAllEventsDirty(ids: Collection<String>) = ids.forEach { markDirty("events", it) }

    // --- Avisos que o app mostra (compartilhados por todos os aparelhos) ---
    fun noticesToJson(list: List<Notice>): JSONArray = JSONArray().apply {
        // The icon is stored by its enum name, which noticesFromJson maps back with valueOf.
        for (n in list) put(JSONObject().put("icon", n.icon.name).put("top", n.top).put("main", n.main))
    }
    fun noticesFromJson(arr: JSONArray): List<Notice> = buildList {
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Entries that are not objects are skipped, and a missing or unknown icon name falls
            // back to MEGAFONE instead of failing the whole list.
            val icon = runCatching { NoticeIcon.valueOf(o.optString("icon")) }.getOrDefault(NoticeIcon.MEGAFONE)
            add(Notice(icon, o.optString("top"), o.optString("main")))
        }
    }
    private fun loadNotices(): List<Notice> =
        runCatching { noticesFromJson(JSONArray(prefs.getString("notices", "[]"))) }.getOrDefault(emptyList())

    fun setNotices(list: List<Notice>) {
        prefs.edit().putString("notices", noticesToJson(list).toString()).apply()
        _notices.value = list
        // Notices are tracked as a single record, so any local change marks the whole list for
        // upload.
        markDirty("shared", "notices")
    }
    fun applyRemoteNotices(list: List<Notice>) {
        // Remote notices are ignored while the local list is unsent, and applying them marks
        // nothing dirty, so they are not sent back.
        if ("notices" in dirty("shared")) return
        prefs.edit().putString("notices", noticesToJson(list).toString()).apply()
        _notices.value = list
    }

    // --- Textos-base da arte, compartilhados --
    fun artTextsJson(s: AppSettings = _settings.value) = JSONObject()
        .put("handle", s.handle).put("bannerTitle", s.bannerTitle)
        .put("coordinatorTitle", s.coordinatorTitle).put("coordinatorName", s.coordinatorName)
        .put("pastorTitle", s.pastorTitle).put("pastorName", s.pastorName)
        .put("responsibleTitle", s.responsibleTitle).put("responsibleName", s.responsibleName)
        .put("verse", s.verse).put("verseRef", s.verseRef).put("slogan", s.slogan)
    fun applyRemoteArtTexts(o: JSONObject) {
        if ("art_texts" in dirty("shared")) return
        val s = _settings.value
        // A key absent from the remote object keeps the local value instead of blanking it.
        fun t(k: String, d: String) = if (o.has(k)) o.optString(k) else d
        // Saves directly rather than through updateSettings, so a remote update does not mark
        // art_texts dirty.
        saveSettings(s.copy(
            handle = t("handle", s.handle), bannerTitle = t("bannerTitle", s.bannerTitle),
            coordinatorTitle = t("coordinatorTitle", s.coordinatorTitle), coordinatorName = t("coordinatorName", s.coordinatorName),
            pastorTitle = t("pastorTitle", s.pastorTitle), pastorName = t("pastorName", s.pastorName),
            responsibleTitle = t("responsibleTitle", s.responsibleTitle), responsibleName = t("responsibleName", s.responsibleName),
            verse = t("verse", s.verse), verseRef = t("verseRef", s.verseRef), slogan = t("slogan", s.slogan),
        ))
    }

    /**
     * These getters build a new File on each access and need init to have set appContext.
     */
    private val membersFile get() = File(appContext.filesDir, "members.json")
    private val eventsFile get() = File(appContext.filesDir, "events.json")
    /**
     * mkdirs runs on every access, so callers can write into the folder without checking it
     * exists.
     */
    val photosDir: File get() = File(appContext.filesDir, "photos").apply { mkdirs() }

    /** Chamado toda vez que o usuário altera algo. */
    @Volatile var onLocalChange: (() -> Unit)? = null


    // ---------------------------------------------------------------- membros

    private fun loadMembers(): List<Member> {
        // Once saveMembers has written the internal file, the asset is never read again.
        val text = if (membersFile.exists()) membersFile.readText()
        else appContext.assets.open("members.json").bufferedReader().use { it.readText() }
        val arr = JSONArray(text)
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val photoRaw = o.optString("photo", "")
            val photoKey = when {
                // Example: "" or "null" gives no photo, "asset:x.jpg" and "/data/.../x.jpg" are
                // kept as they are.
                photoRaw.isBlank() || photoRaw == "null" -> null
                // Caminho sem prefixo ("photo_x.jpg") é tratado como asset.
                photoRaw.startsWith("asset:") || photoRaw.startsWith("/") -> photoRaw
                else -> "asset:$photoRaw"
            }
            val dept = o.optJSONArray("departments")
            Member(
                id = o.getString("id"),
                name = o.optString("name"),
                birth = o.optString("birth"),
                phone = o.optString("phone"),
                neighborhood = o.optString("neighborhood"),
                occupation = o.optString("occupation"),
                departments = if (dept == null) emptyList()
                    else (0 until dept.length()).map { dept.getString(it) },
                photo = photoKey,
                photoVersion = o.optLong("photoVersion", 0L),          // JSON sem o campo → 0
            )
        }.sortedBy { m -> m.name.lowercase(PT_BR) }
    }

    private fun saveMembers(list: List<Member>) {
        val arr = JSONArray()
        list.forEach { m ->
            arr.put(JSONObject().apply {
                put("id", m.id); put("name", m.name); put("birth", m.birth); put("phone", m.phone)
                put("neighborhood", m.neighborhood); put("occupation", m.occupation)
                // A missing photo is written as "", which loadMembers turns back into null.
                put("departments", JSONArray(m.departments)); put("photo", m.photo ?: "")
                put("photoVersion", m.photoVersion)
            })
        }
        // The file is written before the flow is updated, so observers never see a list that is
        // not on disk.
        writeWhole(membersFile, arr.toString())
        _members.value = list.sortedBy { m -> m.name.lowercase(PT_BR) }
    }

    /**
     * Writes a temporary file and renames it over [f], so a process killed mid-write leaves the
     * old file whole.
     */
    private fun writeWhole(f: File, text: String) {
        // The temporary file sits in the same directory as f, which keeps the rename on one
        // filesystem as ATOMIC_MOVE needs.
        val tmp = File(f.path + ".tmp").apply { writeText(text) }
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    fun member(id: String): Member? = _members.value.firstOrNull { it.id == id }

    @Synchronized
    fun upsertMember(m: Member) {
        val list = _members.value.toMutableList()
        val i = list.indexOfFirst { it.id == m.id }
        // Replaces a member with the same id in place or appends a new one; saveMembers takes care
        // of the order.
        if (i >= 0) list[i] = m else list += m
        saveMembers(list)
        markDirty("members", m.id)
    }

    /** Aplica no aparelho o resultado da pré-visualização da importação. */
    @Synchronized
    fun applyImport(preview: MemberImport.Preview) {
        val map = _members.value.associateBy { it.id }.toMutableMap()
        (preview.updated + preview.added).forEach { map[it.id] = it }
        saveMembers(map.values.toList())
        (preview.updated + preview.added).forEach { markDirty("members", it.id) }
    }

    /**
     * "n" followed by the first eight hex digits of a random UUID.
     */
    fun newMemberId(): String = "n" + UUID.randomUUID().toString().take(8)

    @Synchronized
    fun deleteMember(id: String) {
        // An unknown id still saves the unchanged list and is still marked deleted.
        saveMembers(_members.value.filterNot { it.id == id })
        markDeleted("members", id)
    }

    @Synchronized
    fun setMemberPhoto(id: String, bitmap: Bitmap) {
        val m = member(id) ?: return
        // Each member has one photo file named after its id, so a new photo overwrites the old one
        // and the path never changes; photoVersion is what differs between successive photos.
        val f = File(photosDir, "$id.jpg")
        f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 88, it) }
        // upsertMember is also synchronized; the lock is reentrant, so calling it here does not
        // block.
        upsertMember(m.copy(photo = f.absolutePath, photoVersion = System.currentTimeMillis()))
    }

    @Synchronized
    fun removeMemberPhoto(id: String) {
        val m = member(id) ?: return
        // photoVersion is bumped here too, so removing a photo counts as a change of version as
        // well.
        upsertMember(m.copy(photo = null, photoVersion = System.currentTimeMillis()))
    }

    fun birthdaysOn(day: LocalDate): List<Member> = _members.value.filter { it.isBirthday(day) }


    // ---------------------------------------------------------------- eventos da agenda

    private fun loadEvents(): List<ChurchEvent> {
        // No file yet means no events; any parse error yields an empty list rather than a partial
        // one.
        if (!eventsFile.exists()) return emptyList()
        return runCatching {
            val arr = JSONArray(eventsFile.readText())
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                ChurchEvent(
                    id = o.getString("id"),
                    title = o.optString("title"),
                    date = o.optString("date"),
                    time = o.optString("time"),
                    place = o.optString("place"),
                    description = o.optString("description"),
                    includeInNotices = o.optBoolean("includeInNotices", true),
                    createdBy = o.optString("createdBy"),
                )
            }.sortedBy { it.dateTime }
        }.getOrDefault(emptyList())
    }

    private fun saveEvents(list: List<ChurchEvent>) {
        val arr = JSONArray()
        list.forEach { e ->
            arr.put(JSONObject().apply {
                put("id", e.id); put("title", e.title); put("date", e.date); put("time", e.time)
                put("place", e.place); put("description", e.description)
                put("includeInNotices", e.includeInNotices); put("createdBy", e.createdBy)
            })
        }
        writeWhole(eventsFile, arr.toString())
        _events.value = list.sortedBy { it.dateTime }
    }

    fun event(id: String): ChurchEvent? = _events.value.firstOrNull { it.id == id }
    @Synchronized
    fun upsertEvent(e: ChurchEvent) {
        val list = _events.value.toMutableList()
        val i = list.indexOfFirst { it.id == e.id }
        // Same replace-or-append rule as upsertMember, with saveEvents sorting by dateTime.
        if (i >= 0) list[i] = e else list += e
        saveEvents(list)
        markDirty("events", e.id)
    }
    @Synchronized
    fun deleteEvent(id: String) {
        saveEvents(_events.value.filterNot { it.id == id })
        markDeleted("events", id)
    }
    /**
     * Events get a full UUID, unlike the shorter "n" ids of members.
     */
    fun newEventId(): String = UUID.randomUUID().toString()


    // ---------------------------------------------------------------- ajustes do app

    private fun readSettings(): AppSettings {
        // Every key missing from prefs falls back to the AppSettings() default.
        val d = AppSettings()
        return AppSettings(
            userEmail = readString("userEmail", d.userEmail),
            userName = readString("userName", d.userName),
            handle = readString("handle", d.handle),
            bannerTitle = readString("bannerTitle", d.bannerTitle),
            coordinatorTitle = readString("coordinatorTitle", d.coordinatorTitle),
            coordinatorName = readString("coordinatorName", d.coordinatorName),
            pastorTitle = readString("pastorTitle", d.pastorTitle),
            pastorName = readString("pastorName", d.pastorName),
            responsibleTitle = readString("responsibleTitle", d.responsibleTitle),
            responsibleName = readString("responsibleName", d.responsibleName),
            verse = readString("verse", d.verse),
            verseRef = readString("verseRef", d.verseRef),
            slogan = readString("slogan", d.slogan),
            customLogoPath = readString("customLogoPath", d.customLogoPath),
            showLeadershipPhoto = prefs.getBoolean("showLeadershipPhoto", d.showLeadershipPhoto),
            leadershipPhotoPath = readString("leadershipPhotoPath", d.leadershipPhotoPath),
            scriptFont = readString("scriptFont", d.scriptFont),
            titleFont = readString("titleFont", d.titleFont),
            palette = readString("palette", d.palette),
            customPrimary = prefs.getInt("customPrimary", d.customPrimary),
            customSecondary = prefs.getInt("customSecondary", d.customSecondary),
            customAccent = prefs.getInt("customAccent", d.customAccent),
            notificationsEnabled = prefs.getBoolean("notificationsEnabled", d.notificationsEnabled),
        )
    }

    /**
     * The elvis operator also covers a null returned by getString.
     */
    private fun readString(k: String, def: String) = prefs.getString(k, def) ?: def

    fun updateSettings(transform: (AppSettings) -> AppSettings) {
        val old = _settings.value
        saveSettings(transform(old))
        // Os textos-base da arte são compartilhados, igual aos avisos.
        if (artTextsJson(old).toString() != artTextsJson(_settings.value).toString()) markDirty("shared", "art_texts")
    }

    private fun saveSettings(n: AppSettings) {
        // All keys go in one editor and one apply, then the flow is updated.
        prefs.edit()
            .putString("userEmail", n.userEmail)
            .putString("userName", n.userName)
            .putString("handle", n.handle)
            .putString("bannerTitle", n.bannerTitle)
            .putString("coordinatorTitle", n.coordinatorTitle)
            .putString("coordinatorName", n.coordinatorName)
            .putString("pastorTitle", n.pastorTitle)
            .putString("pastorName", n.pastorName)
            .putString("responsibleTitle", n.responsibleTitle)
            .putString("responsibleName", n.responsibleName)
            .putString("verse", n.verse)
            .putString("verseRef", n.verseRef)
            .putString("slogan", n.slogan)
            .putString("customLogoPath", n.customLogoPath)
            .putBoolean("showLeadershipPhoto", n.showLeadershipPhoto)
            .putString("leadershipPhotoPath", n.leadershipPhotoPath)
            .putString("scriptFont", n.scriptFont)
            .putString("titleFont", n.titleFont)
            .putString("palette", n.palette)
            .putInt("customPrimary", n.customPrimary)
            .putInt("customSecondary", n.customSecondary)
            .putInt("customAccent", n.customAccent)
            .putBoolean("notificationsEnabled", n.notificationsEnabled)
            .apply()
        _settings.value = n
    }

    fun setLeadershipPhoto(bitmap: Bitmap) {
        // The file name is fixed, so each new image overwrites the previous one.
        val f = File(appContext.filesDir, "lideranca_custom.png")
        f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The "?v=" timestamp makes the stored path differ on each new image even though the file
        // name stays the same. The path is not one of the shared art texts, so no dirty mark
        // results.
        updateSettings { it.copy(showLeadershipPhoto = true, leadershipPhotoPath = f.absolutePath + "?v=${System.currentTimeMillis()}") }
    }

    fun setCustomLogo(bitmap: Bitmap) {
        val f = File(appContext.filesDir, "logo_custom.png")
        f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Same scheme as setLeadershipPhoto; PNG compression is lossless, so the quality 100 has
        // no effect.
        updateSettings { it.copy(customLogoPath = f.absolutePath + "?v=${System.currentTimeMillis()}") }
    }
}
