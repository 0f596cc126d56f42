/*
 * Saves and restores a poster draft as one JSON string per key in a private SharedPreferences
 * file; load fills defaults for any missing field, so a key never saved yields a default draft.
 */
package br.org.daltetra.app.ui

import android.content.Context
import android.content.SharedPreferences

import java.io.File
import java.util.HashMap

import org.json.JSONArray
import org.json.JSONObject

/** Rascunho de um poster. */
data class PosterDraft(
    val values: Map<String, String>, val photo: String?, val photoX: Int, val photoY: Int,
    val palette: String, val font: String, val showLeaders: Boolean, val bgOn: Boolean?,
    val bgPhotos: List<String>,
)

/** Persistência dos drafts de poster em SharedPreferences JSON. */
object PosterDrafts {
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("ctu_posters", Context.MODE_PRIVATE)

    fun load(c: Context, key: String): PosterDraft {
        // Unreadable or absent JSON falls back to an empty object rather than throwing.
        val o = runCatching { JSONObject(prefs(c).getString(key, "{}") ?: "{}") }.getOrDefault(JSONObject())
        val vObj = o.optJSONObject("values")
        val values = HashMap<String, String>()
        vObj?.keys()?.forEach { k -> values[k] = vObj.optString(k) }
        // Background photo paths whose files no longer exist are dropped on load.
        return PosterDraft(
            values = values,
            photo = o.optString("photo").ifBlank { null },
            photoX = o.optInt("photoX", 60),
            photoY = o.optInt("photoY", 20),
            palette = o.optString("palette", ""),
            font = o.optString("font", ""),
            showLeaders = o.optBoolean("showLeaders", true),
            bgOn = if (o.has("bgOn")) o.optBoolean("bgOn") else null,
            bgPhotos = o.optJSONArray("bgPhotos")?.let { a ->
                (0 until a.length()).map { a.getString(it) }.filter { File(it).exists() }
            } ?: emptyList(),
        )
    }

    fun save(c: Context, key: String, d: PosterDraft) {
        val o = JSONObject()
        o.put("values", JSONObject(d.values))
        // A null photo becomes an empty string, which load's ifBlank turns back into null.
        o.put("photo", d.photo ?: "")
        o.put("photoX", d.photoX)
        o.put("photoY", d.photoY)
        o.put("palette", d.palette)
        o.put("font", d.font)
        o.put("showLeaders", d.showLeaders)
        // Omitted when null, so load's has() check restores null instead of false.
        d.bgOn?.let { o.put("bgOn", it) }
        o.put("bgPhotos", JSONArray(d.bgPhotos))
        // apply() writes to disk asynchronously, while the in-memory preferences update right
        // away.
        prefs(c).edit().putString(key, o.toString()).apply()
    }
}
