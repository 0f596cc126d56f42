/*
 * Loads poster template definitions from an asset JSON list, fills a chosen template's HTML with
 * colors, leader rows, images and field values, and renders that HTML into a bitmap with an
 * offscreen WebView. all() parses the list once and caches it, and byKey() searches that cache.
 * buildHtml() reads the template file and runs two passes: triple-brace placeholders take raw
 * HTML, and double-brace placeholders take image sources, class toggles or escaped text. render()
 * takes a mutex and switches to the main thread. It then attaches a nearly invisible WebView to
 * the activity's decor view, waits for the page's ready() call or a timeout, and draws the page
 * into a bitmap scaled to the requested width.
 */
package br.org.daltetra.app.art

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import br.org.daltetra.app.data.AppSettings
import br.org.daltetra.app.data.ArtPalettes
import br.org.daltetra.app.data.PT_BR
import br.org.daltetra.app.util.Images
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray

/** Modelos de cartaz em assets/posters/. A renderização roda numa WebView no aparelho. */
object Posters {

    /**
     * Null until the first all() call, which fills it; every later call returns this same list.
     */
    private var cache: List<PosterTemplate>? = null
    /**
     * Lets only one render() run at a time, so at most one offscreen WebView is attached at once.
     * all() does not use it.
     */
    private val lock = Mutex()

    /**
     * Required keys (key, label, file, w, h, the colors object with dark/mid/hi, and fields) throw
     * JSONException when missing. Optional keys fall back to defaults: the logo to
     * logo-branca.png, bg/themes/presets to empty lists, field label and default to empty strings,
     * and field flags to false.
     */
    fun all(context: Context): List<PosterTemplate> {
        cache?.let { return it }
        val txt = context.assets.open("posters/templates.json").bufferedReader().use { it.readText() }
        val arr = JSONArray(txt)
        val list = (0 until arr.length()).map { i ->
            val t = arr.getJSONObject(i)
            val pc = t.getJSONObject("colors")
            val fa = t.getJSONArray("fields")
            // A JSON null or a blank photo string both become null. Each themes entry is an array
            // whose first two strings form a pair.
            PosterTemplate(
                key = t.getString("key"),
                label = t.getString("label"),
                file = t.getString("file"),
                width = t.getInt("w"),
                height = t.getInt("h"),
                logo = t.optString("logo", "logo-branca.png"),
                photo = if (t.isNull("photo")) null else t.optString("photo").ifBlank { null },
                colors = PosterColors(parse(pc.getString("dark")), parse(pc.getString("mid")), parse(pc.getString("hi"))),
                fields = (0 until fa.length()).map { j ->
                    fa.getJSONObject(j).let { f ->
                        PosterField(f.getString("key"), f.optString("label"), f.optString("default"),
                            f.optBoolean("multi"), f.optBoolean("switch"))
                    }
                },
                internal = t.optBoolean("internal"),
                bg = t.optJSONArray("bg")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList(),
                themes = t.optJSONArray("themes")?.let { a ->
                    (0 until a.length()).map { a.getJSONArray(it).let { p -> p.getString(0) to p.getString(1) } } } ?: emptyList(),
                presets = t.optJSONArray("presets")?.let { a ->
                    (0 until a.length()).map { a.getJSONObject(it).let { p ->
                        p.getString("name") to PosterColors(parse(p.getString("dark")), parse(p.getString("mid")), parse(p.getString("hi")))
                    } } } ?: emptyList(),
            )
        }
        cache = list
        return list
    }

    /**
     * Linear search over the cached list. If keys repeat, the first match wins; if none matches,
     * it returns null.
     */
    fun byKey(context: Context, key: String): PosterTemplate? = all(context).firstOrNull { it.key == key }

    /**
     * Throws IllegalArgumentException on a string it cannot parse, which aborts all().
     */
    private fun parse(hex: String): Int = Color.parseColor(hex)
    /**
     * Drops the alpha byte, e.g. 0xFF1A2B3C becomes "#1A2B3C".
     */
    private fun css(c: Int): String = "#%06X".format(0xFFFFFF and c)
    /**
     * The ampersand is replaced first so the entities added by later replacements are not escaped
     * twice. Single quotes are left as they are.
     */
    fun esc(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** Coordenação/Pastorado/Responsável no padrão dos modelos no rodapé. */
    fun leadersHtml(s: AppSettings): String {
        // A role stays if either its title or its name is non-blank, so a fully empty role
        // produces no stray separator.
        val rows = listOf(
            s.coordinatorTitle to s.coordinatorName,
            s.pastorTitle to s.pastorName,
            s.responsibleTitle to s.responsibleName,
        ).filter { it.first.isNotBlank() || it.second.isNotBlank() }
        // A separator goes before every row except the first: three rows give row, sep, row, sep,
        // row. Both title and name are uppercased in the PT_BR locale before escaping.
        return rows.mapIndexed { i, (t, n) ->
            (if (i > 0) "<div class=\"sep\"></div>" else "") +
                "<div><b>${esc(t.uppercase(PT_BR))}</b><span>${esc(n.uppercase(PT_BR))}</span></div>"
        }.joinToString("")
    }

    /** Mesmo conjunto, mas em blocos empilhados, cada um abaixo do outro. */
    fun leaders3Html(s: AppSettings): String {
        // Uses the same filter as leadersHtml, but the name keeps its case, styling is inline, and
        // there are no separators.
        val rows = listOf(
            s.coordinatorTitle to s.coordinatorName,
            s.pastorTitle to s.pastorName,
            s.responsibleTitle to s.responsibleName,
        ).filter { it.first.isNotBlank() || it.second.isNotBlank() }
        return rows.joinToString("") { (t, n) ->
            "<div><div style=\"font-weight:700;font-size:20px;letter-spacing:1.5px;color:#C9DAF0\">${esc(t.uppercase(PT_BR))}</div>" +
                "<div style=\"font-weight:600;font-size:25px;color:#fff\">${esc(n)}</div></div>"
        }
    }

    /** Carrega uma imagem (asset ou arquivo) e devolve data-URI. */
    fun dataUri(context: Context, source: String, maxSize: Int): String? {
        val bmp = Images.load(context, source, maxSize, 0L) ?: return null
        // The format depends on whether ".png" appears anywhere in the path, ignoring case. Every
        // other source is encoded as JPEG, which loses transparency. PNG ignores the quality of
        // 88.
        val isPng = source.lowercase(Locale.ROOT).contains(".png")
        val out = ByteArrayOutputStream()
        bmp.compress(if (isPng) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 88, out)
        val mime = if (isPng) "image/png" else "image/jpeg"
        // NO_WRAP keeps the base64 text on one line, so it fits inside a src attribute.
        return "data:$mime;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /** Monta o HTML final do cartaz (template + paleta + foto + logo customizada). */
    fun buildHtml(
        context: Context, tpl: PosterTemplate, values: Map<String, String>,
        raw: Map<String, String> = emptyMap(),
        colors: PosterColors? = null, titleFont: String = "", settings: AppSettings,
        photo: String? = null, photoX: Int = 60, photoY: Int = 20, showLeaders: Boolean = true,
        bgOn: Boolean = tpl.hasSlots, bgPhotos: List<String> = emptyList(),
    ): String {
        var html = context.assets.open("posters/${tpl.file}").bufferedReader().use { it.readText() }
        val vars = StringBuilder(":root{")
        val c = colors ?: tpl.colors
        vars.append("--dark:${css(c.dark)};--mid:${css(c.mid)};--hi:${css(c.hi)};")
        // Splits hi into decimal channels for rgba() use, e.g. 0xFF3366CC gives "51,102,204".
        vars.append("--hi-rgb:${(c.hi shr 16) and 255},${(c.hi shr 8) and 255},${c.hi and 255};")
        // titleFont is inserted without escaping.
        if (titleFont.isNotBlank()) vars.append("--title:$titleFont;")
        // Defaults put the photo focus at 60% horizontally and 20% vertically.
        vars.append("--px:$photoX%;--py:$photoY%;}")

        val rawAll = HashMap<String, String>()
        rawAll["vars"] = "<style>$vars</style>"
        rawAll["leaders"] = if (showLeaders) leadersHtml(settings) else ""
        rawAll["leaders3"] = if (showLeaders) leaders3Html(settings) else ""
        // Each background photo is loaded at 1400 max. Failed loads are dropped, so imgs can be
        // shorter than bgPhotos.
        val imgs = if (bgOn) bgPhotos.mapNotNull { dataUri(context, it, 1400) } else emptyList()
        // Only templates without slots get the userbg layer, and it shows just the first image.
        rawAll["userbg"] = if (tpl.hasSlots || imgs.isEmpty()) "" else
            "<div class=\"userbg\"><img src=\"${imgs[0]}\"></div>"
        // Entries from raw replace the built-in entries that share their key.
        rawAll.putAll(raw)
        // This pass must run before the double-brace one; otherwise {{x}} inside {{{x}}} would
        // match and leave stray braces. Unknown keys become empty strings. The inserted HTML is
        // not escaped, and any double-brace text inside it is filled by the next pass.
        html = html.replace(Regex("""\{\{\{(\w+)\}\}\}"""))
            { m -> rawAll[m.groupValues[1]] ?: "" }

        // A blank custom path, or one that fails to load, falls back to img/<logo>, resolved
        // against the WebView base URL.
        val logoSrc = settings.customLogoPath.takeIf { it.isNotBlank() }
            ?.let { dataUri(context, it, 500) } ?: "img/${tpl.logo}"
        // The user photo wins, then the template photo, then an empty string.
        val photoSrc = photo?.let { dataUri(context, it, 1400) }
            ?: tpl.photo?.let { "img/$it" } ?: ""
        // If field keys repeat, the last field's default wins.
        val defaults = tpl.fields.associate { it.key to it.default }
        // Branch order matters: bgN_cls also ends in "_cls", so it must be tested before the
        // generic _cls branch.
        html = html.replace(Regex("""\{\{([\w]+)\}\}""")) { m ->
            when (val k = m.groupValues[1]) {
                "logo" -> logoSrc
                "photo" -> photoSrc
                "leaders_cls" -> if (showLeaders) "" else "hide"
                "bg_cls" -> if (bgOn) "" else "hide"
                "photo_mode" -> if (bgOn) "with-photo" else ""
                else -> when {
                    // \d matches a single digit only, so bg1 to bg9 are slots, and bg10 falls
                    // through to plain text lookup.
                    k matches Regex("""bg\d""") -> slotSrc(tpl, k, imgs)
                    k matches Regex("""bg\d_cls""") ->
                        if (slotSrc(tpl, k.removeSuffix("_cls"), imgs).isBlank()) "hide" else ""
                    // The inverse of _cls: this hides the element when the field has a non-blank
                    // value, and shows it when the value is empty or missing.
                    k.endsWith("_ncls") -> {
                        val g = k.removeSuffix("_ncls"); if ((values[g] ?: defaults[g]).isNullOrBlank()) "" else "hide"
                    }
                    k.endsWith("_cls") -> {
                        // An empty string in values overrides the default, because ?: falls back
                        // only on null. The element hides only when a value exists and is blank,
                        // so a key missing from both maps stays shown.
                        val g = k.removeSuffix("_cls"); if ((values[g] ?: defaults[g])?.isBlank() == true) "hide" else ""
                    }
                    else -> esc(values[k] ?: defaults[k] ?: "")
                }
            }
        }
        return html
    }

    /** Fundo do slot bgN: foto do usuário (rodízio) → fundo padrão do modelo (asset). */
    private fun slotSrc(tpl: PosterTemplate, k: String, userImgs: List<String>): String {
        // Maps "bg2" to index 1. A non-numeric suffix yields an empty source.
        val i = k.removePrefix("bg").toIntOrNull()?.minus(1) ?: return ""
        // User images rotate across slots. With two images, bg1 gets image 0, bg2 gets image 1 and
        // bg3 gets image 0 again. Template backgrounds are used only when there are no user
        // images.
        if (userImgs.isNotEmpty()) return userImgs[i % userImgs.size]
        return tpl.bg.getOrNull(i)?.takeIf { it.isNotBlank() }?.let { "img/$it" } ?: ""
    }

    /** Cores para montar o cartaz. Na paleta "azul" (cores do próprio template) isso é null. */
    fun paletteColors(s: AppSettings): PosterColors? {
        // Returning null makes buildHtml use the template's own colors.
        if (s.palette == "azul") return null
        val p = ArtPalettes.resolve(s)
        return PosterColors(p.primary, p.secondary, p.accent)
    }

    /**
     * Unwraps baseContext links until it reaches an Activity. An application context yields null,
     * so renderOnMain returns null.
     */
    private fun findActivity(context: Context): Activity? {
        var c: Context? = context
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }

    /** Renderiza o HTML numa WebView presa à janela da tela,
        captura o bitmap e o devolve. Uma renderização por vez (Mutex). */
    suspend fun render(context: Context, html: String, width: Int, height: Int): Bitmap? =
        lock.withLock { withContext(Dispatchers.Main) { renderOnMain(context, html, width, height) } }

    /**
     * Runs on the main thread through render(). The WebView must be attached to a window to lay
     * out and paint its page.
     */
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private suspend fun renderOnMain(context: Context, html: String, width: Int, height: Int): Bitmap? {
        val activity = findActivity(context) ?: return null
        val root = activity.window?.decorView as? ViewGroup ?: return null
        val wv = WebView(activity)
        // Uses a software layer for this WebView.
        wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        wv.settings.javaScriptEnabled = true
        wv.settings.useWideViewPort = true
        wv.settings.loadWithOverviewMode = true
        wv.settings.allowFileAccess = false
        wv.isVerticalScrollBarEnabled = false
        wv.isHorizontalScrollBarEnabled = false
        wv.setBackgroundColor(Color.BLACK)
        wv.alpha = 0.01f                                  // invisível, mas "attached" para renderizar
        // Moves the view left by its full width plus 200 px, so it stays attached but lies off
        // screen.
        wv.translationX = -(width + 200f)
        val holder = FrameLayout(activity)
        holder.addView(wv, FrameLayout.LayoutParams(width, height))
        // The holder is sized exactly to the poster, so the page lays out at the target
        // dimensions.
        root.addView(holder, ViewGroup.LayoutParams(width, height))

        return try {
            suspendCancellableCoroutine<Unit> { cont ->
                val handler = Handler(Looper.getMainLooper())
                // Only the first trigger, ready() or the timeout, schedules a resume. Later
                // triggers do nothing.
                var finished = false
                fun finish() {
                    if (finished) return
                    finished = true
                    // Waits 250 ms after the signal before capture. The isActive check avoids
                    // resuming a continuation that was already cancelled.
                    handler.postDelayed({ if (cont.isActive) cont.resume(Unit) }, 250)
                }
                wv.addJavascriptInterface(object {
                    // The bridge method runs off the main thread, so handler.post moves finish()
                    // onto the main looper, where the finished flag is read and written.
                    @JavascriptInterface fun ready() { handler.post { finish() } }
                }, "Android")
                wv.webViewClient = object : WebViewClient() {}
                // If the page never calls Android.ready(), capture still happens after 9 s.
                handler.postDelayed({ finish() }, 9000)   // rede de segurança
                // The asset base URL lets relative paths such as img/... load from
                // assets/posters/.
                wv.loadDataWithBaseURL("file:///android_asset/posters/", html, "text/html", "utf-8", null)
            }
            // Forces the exact size, whatever the parent would give.
            wv.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY),
            )
            wv.layout(0, 0, width, height)
            val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            // Escala o desenho para que a largura do conteúdo caiba na largura pedida.
            val contentW = contentWidth(wv).takeIf { it > 0 } ?: width
            // Example: content 1200 px wide drawn at a width of 1080 gives a scale of 0.9.
            // Differences under 1% are drawn unscaled.
            val scale = width.toFloat() / contentW
            if (abs(scale - 1f) > 0.01f) canvas.scale(scale, scale)
            wv.draw(canvas)
            bmp
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        } finally {
            root.removeView(holder)
            wv.destroy()
        }
    }

    private fun contentWidth(wv: WebView): Int = computeHorizontalScrollRangeCompat(wv)

    private fun computeHorizontalScrollRangeCompat(wv: WebView): Int {
        return try {
            // Calls the protected View method through reflection. Any failure returns 0, which
            // makes render draw at the requested width without scaling.
            val m = View::class.java.getDeclaredMethod("computeHorizontalScrollRange")
            m.isAccessible = true
            m.invoke(wv) as Int
        } catch (_: Exception) { 0 }
    }
}
