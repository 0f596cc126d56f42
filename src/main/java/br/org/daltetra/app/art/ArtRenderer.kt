/*
 * Renders two kinds of images into fresh ARGB_8888 bitmaps: a 1080x1920 birthday card and a
 * 1080x1350 weekly notices card. Both entry points resolve a palette and two typefaces from the
 * settings and paint a gradient background. They then layer shapes, bitmaps and text in a fixed
 * back-to-front order on one Canvas, so each later draw covers earlier ones. Shared helpers blend
 * colours, load typefaces, crop bitmaps into circles, shrink text until it fits and lay out
 * wrapped text with StaticLayout. The only state kept between calls is the typeface cache, keyed
 * by file and weight.
 */
package br.org.daltetra.app.art

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.core.content.ContextCompat
import br.org.daltetra.app.R
import br.org.daltetra.app.data.AppSettings
import br.org.daltetra.app.data.ArtFont
import br.org.daltetra.app.data.ArtFonts
import br.org.daltetra.app.data.ArtPalette
import br.org.daltetra.app.data.ArtPalettes
import br.org.daltetra.app.data.Notice
import br.org.daltetra.app.data.NoticeIcon
import br.org.daltetra.app.util.Images

/** Gera os PNGs (1080x1920 aniversário | 1080x1350 avisos) em Bitmap puro. */
object ArtRenderer {

    // ------------------------------------------------------------------
    // FONTES com variação de peso
    // ------------------------------------------------------------------

    private val fontCache = HashMap<String, Typeface>()

    /**
     * Synchronized because the cache is a plain HashMap shared by every render call. A typeface
     * comes from three attempts: a variable-font build at the requested weight, then a plain asset
     * load, then the bold default. Whichever attempt succeeds is cached, so a fallback is cached
     * too and that load is never retried for the key.
     */
    @Synchronized
    private fun font(ctx: Context, file: String, weight: Int): Typeface {
        // The key pairs file and weight, for example "Inter.ttf#600", so each weight of one
        // variable font gets its own entry.
        val key = "$file#$weight"
        fontCache[key]?.let { return it }
        // runCatching turns any exception from the builder into null, which moves on to the next
        // attempt.
        val tf = runCatching {
            Typeface.Builder(ctx.assets, "fonts/$file")
                .setFontVariationSettings("'wght' $weight").build()
        }.getOrNull() ?: runCatching {
            // This fallback ignores the weight, so every weight of a file that lands here looks
            // the same.
            Typeface.createFromAsset(ctx.assets, "fonts/$file")
        }.getOrNull() ?: Typeface.DEFAULT_BOLD
        fontCache[key] = tf
        return tf
    }

    /**
     * Takes the file and weight from the ArtFont chosen for the script or title slot.
     */
    private fun font(ctx: Context, f: ArtFont) = font(ctx, f.file, f.weight)
    private fun inter(ctx: Context, w: Int) = font(ctx, "Inter.ttf", w)
    private fun montserrat(ctx: Context, w: Int) = font(ctx, "Montserrat.ttf", w)

    // ------------------------------------------------------------------
    // HELPERS GERAIS
    // ------------------------------------------------------------------

    private fun mix(a: Int, b: Int, t: Float): Int {
        // t is clamped so the result always lies between a and b. For example, mixing black toward
        // white at 0.25 gives 0 + 255 × 0.25 = 63.75 per channel, truncated to 63. The output
        // alpha is always 255, whatever the input alphas are.
        val k = t.coerceIn(0f, 1f)
        fun ch(x: Int, y: Int) = (x + (y - x) * k).toInt().coerceIn(0, 255)
        return Color.argb(255, ch(Color.red(a), Color.red(b)),
            ch(Color.green(a), Color.green(b)), ch(Color.blue(a), Color.blue(b)))
    }

    /**
     * Keeps the RGB bits and replaces the alpha byte, so alpha(Color.WHITE, 204) gives 0xCCFFFFFF.
     */
    private fun alpha(c: Int, a: Int) = (c and 0xFFFFFF) or (a shl 24)

    /** Logo do usuário com fallback para o assets/logo.png empacotado. */
    fun logo(ctx: Context, settings: AppSettings, size: Int): Bitmap? {
        // A blank custom path falls back to the bundled logo. If the custom image fails to load
        // (null from Images.load), the bundled logo is tried once more.
        val src = settings.customLogoPath.ifBlank { "asset:logo.png" }
        return Images.load(ctx, src, size) ?: Images.load(ctx, "asset:logo.png", size)
    }

    fun leadership(ctx: Context, settings: AppSettings, size: Int): Bitmap? {
        // Returning null here makes birthday use its text-only verse layout.
        if (!settings.showLeadershipPhoto) return null
        val src = settings.leadershipPhotoPath.ifBlank { "asset:lideranca.png" }
        // Unlike logo, a failed load here has no second fallback, so null also means the image
        // could not be loaded.
        return Images.load(ctx, src, size)
    }

    // ==================================================================
    //  CARTÃO DE ANIVERSÁRIO (1080x1920)
    // ==================================================================

    fun birthday(
        ctx: Context,
        settings: AppSettings,
        name: String,
        dateText: String,
        photo: Bitmap?,
    ): Bitmap {
        // The palette colours drive the background, the balloons, the date text and the verse box.
        val pal = ArtPalettes.resolve(settings)
        val scriptTf = font(ctx, ArtFonts.script(settings.scriptFont))
        val titleTf = font(ctx, ArtFonts.title(settings.titleFont))
        val W = 1080
        val H = 1920
        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)

        // Fundo: gradiente radial derivado da paleta
        val bgLight = mix(pal.primary, Color.WHITE, 0.25f)
        // bgDark also tints the fade under the leadership photo, so that fade blends into the edge
        // of this background.
        val bgMid = mix(pal.primary, pal.secondary, 0.12f)
        val bgDark = mix(pal.primary, Color.BLACK, 0.35f)
        // The gradient is centred at (540, 652.8) with a radius of 1440, so the light centre sits
        // behind the title and photo and the corners fade to bgDark.
        p.shader = RadialGradient(
            W / 2f, H * 0.34f, H * 0.75f,
            intArrayOf(bgLight, bgMid, bgDark), floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP
        )
        c.drawRect(0f, 0f, W.toFloat(), H.toFloat(), p)
        // The shader must be cleared because, while set, it overrides p.color for the fills that
        // follow.
        p.shader = null

        // Pontinhos decorativos
        p.color = 0x33FFFFFF
        // Two 4x4 grids of dots 22 px apart: one at x 70–136, y 1060–1126, and one near the top
        // right at x 940–1006, y 110–176.
        for (i in 0 until 4) for (j in 0 until 4) {
            c.drawCircle(70f + i * 22, 1060f + j * 22, 4f, p)
            c.drawCircle(W - 140f + i * 22, 110f + j * 22, 4f, p)
        }

        // Balões
        fun balloon(cx: Float, cy: Float, size: Float, silver: Boolean) {
            // Each balloon gets its own Paint, so its shader and shadow never leak into the shared
            // p.
            val bp = Paint(Paint.ANTI_ALIAS_FLAG)
            val rx = size * 0.5f
            val ry = size * 0.6f
            bp.style = Paint.Style.STROKE; bp.strokeWidth = 2f; bp.color = 0x66FFFFFF
            // The string starts at the balloon's bottom and runs 170 px down along an S-shaped
            // cubic curve.
            val s = android.graphics.Path().apply {
                moveTo(cx, cy + ry)
                cubicTo(cx - 20, cy + ry + 60, cx + 20, cy + ry + 110, cx - 5, cy + ry + 170)
            }
            c.drawPath(s, bp)
            bp.style = Paint.Style.FILL
            // The three gradient stops are highlight, body and shade: fixed greys for silver
            // balloons, tints of the palette's secondary colour otherwise.
            val colors = if (silver) intArrayOf(0xFFFFFFFF.toInt(), 0xFFD5DAE3.toInt(), 0xFF8E98AB.toInt())
                else intArrayOf(mix(pal.secondary, Color.WHITE, 0.45f), pal.secondary,
                    mix(pal.secondary, Color.BLACK, 0.55f))
            // The gradient centre is shifted up and to the left, so the highlight sits on the
            // balloon's upper-left shoulder.
            bp.shader = RadialGradient(cx - rx * 0.35f, cy - ry * 0.4f, size * 0.9f,
                colors, floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
            bp.setShadowLayer(18f, 0f, 10f, 0x55000000)
            c.drawOval(RectF(cx - rx, cy - ry, cx + rx, cy + ry), bp)
            bp.clearShadowLayer(); bp.shader = null
            bp.color = if (silver) 0xFF9AA3B5.toInt() else mix(pal.secondary, Color.BLACK, 0.4f)
            // A small triangle under the oval forms the knot, 18 px wide and 16 px tall.
            val k = android.graphics.Path().apply {
                moveTo(cx, cy + ry - 2); lineTo(cx - 9, cy + ry + 14); lineTo(cx + 9, cy + ry + 14); close()
            }
            c.drawPath(k, bp)
        }
        // Some balloons reach past the edge (x 30 with radius 50 spans −20 to 80); the bitmap's
        // bounds crop them.
        balloon(40f, 280f, 120f, true)
        balloon(150f, 420f, 110f, false)
        balloon(30f, 560f, 100f, true)
        balloon(140f, 650f, 80f, false)
        balloon(W - 50f, 820f, 120f, true)
        balloon(W - 160f, 950f, 110f, false)
        balloon(W - 40f, 1080f, 100f, false)
        balloon(W - 150f, 1160f, 85f, true)

        // HANDLE (topo)
        val tp = TextPaint(Paint.ANTI_ALIAS_FLAG)
        tp.color = Color.WHITE; tp.textAlign = Paint.Align.CENTER
        tp.typeface = montserrat(ctx, 800); tp.textSize = 34f; tp.letterSpacing = 0.06f
        // The handle is drawn only when it is not blank, at baseline 72 above the logo.
        if (settings.handle.isNotBlank()) c.drawText(settings.handle.uppercase(), W / 2f, 72f, tp)

        // LOGO CIRCULAR no topo
        logo(ctx, settings, 220)?.let { lb ->
            drawCircleBitmap(c, lb, W / 2f, 180f, 80f, ring = 0xCCFFFFFF.toInt(), ringW = 4f, fillWhite = true)
        }

        // "Parabéns!" script
        tp.typeface = scriptTf; tp.letterSpacing = 0f
        // Shrinks from 190 px in 2 px steps until the word fits in 920 px.
        fitText(tp, "Parabéns!", W - 160f, 190f)
        tp.setShadowLayer(12f, 0f, 6f, 0x55000000)
        // With center alignment, x is the text's midpoint and 430 is its baseline.
        c.drawText("Parabéns!", W / 2f, 430f, tp)
        tp.clearShadowLayer()

        // Moldura branca + foto
        val cx = W / 2f; val cy = 730f; val r = 255f
        p.color = Color.WHITE
        p.setShadowLayer(40f, 0f, 18f, 0x66000000)
        // The white disc is 14 px larger in radius than the photo, which leaves a 14 px white
        // frame around it.
        c.drawCircle(cx, cy, r + 14f, p)
        p.clearShadowLayer()
        // With no photo, the circle is filled with a tint and shows the person's initials instead.
        if (photo != null) drawCircleBitmap(c, photo, cx, cy, r) else {
            p.color = mix(pal.primary, Color.WHITE, 0.15f); c.drawCircle(cx, cy, r, p)
            tp.typeface = montserrat(ctx, 800); tp.textSize = 180f; tp.color = alpha(Color.WHITE, 204)
            // Splitting on single spaces and dropping blanks tolerates repeated spaces. "alfa beta
            // gama" gives "AG", "alfa" gives "A", and a blank name gives an empty string.
            val parts = name.trim().split(" ").filter { it.isNotBlank() }
            val inits = ((parts.firstOrNull()?.take(1) ?: "") +
                (if (parts.size > 1) parts.last().take(1) else "")).uppercase()
            // Adding 62 to the baseline roughly centres 180 px capitals in the circle. The colour
            // is reset to white for the later text.
            c.drawText(inits, cx, cy + 62f, tp); tp.color = Color.WHITE
        }

        // NOME script
        tp.typeface = scriptTf
        // The name is fitted to 940 px, starting at 140 px.
        fitText(tp, name, W - 140f, 140f)
        tp.setShadowLayer(10f, 0f, 5f, 0x55000000)
        c.drawText(name, W / 2f, 1150f, tp)
        tp.clearShadowLayer()

        // FAIXA DE DATA
        tp.typeface = titleTf; tp.letterSpacing = 0.02f
        fitText(tp, dateText, W - 200f, 46f)
        // The pill is the measured date width plus 80, which leaves 40 px of padding on each side.
        val pillW = tp.measureText(dateText) + 80f; val pillH = 84f; val pillY = 1195f
        p.color = Color.WHITE
        c.drawRoundRect(RectF(W / 2f - pillW / 2, pillY, W / 2f + pillW / 2, pillY + pillH), 14f, 14f, p)
        tp.color = mix(pal.primary, Color.BLACK, 0.2f)
        // ascent is negative, so subtracting half of (ascent + descent) moves the baseline until
        // the glyphs are centred vertically in the pill.
        c.drawText(dateText, W / 2f, pillY + pillH / 2 - (tp.descent() + tp.ascent()) / 2, tp)
        tp.color = Color.WHITE; tp.letterSpacing = 0f

        // VERSÍCULO + FOTO DA LIDERANÇA
        val mainText = "\u201c${settings.verse}\u201d" +
            if (settings.verseRef.isNotBlank()) "\n${settings.verseRef}" else ""
        val vp = TextPaint(Paint.ANTI_ALIAS_FLAG)
        vp.color = Color.WHITE; vp.typeface = Typeface.create(inter(ctx, 600), Typeface.ITALIC)
        vp.textSize = 30f
        // When a leadership photo is shown, the verse goes in a box over its lower part; otherwise
        // the verse is drawn as plain text lower down.
        val couple = leadership(ctx, settings, 900)
        if (couple != null) {
            val top = 1300f; val bottom = 1700f
            // Only the top 62% of the photo is used, stretched to the 400 px band. A 1000 px tall
            // photo gives visibleH 620 and scale 400/620 ≈ 0.645. The coerceAtLeast keeps the
            // divisor non-zero.
            val visibleH = (couple.height * 0.62f).toInt().coerceAtLeast(1)
            val scale = (bottom - top) / visibleH
            val dstW = couple.width * scale
            val left = W / 2f - dstW / 2f
            // Clipping to the band keeps a wide photo from spilling outside it; save and restore
            // undo the clip before the verse box is drawn.
            c.save()
            c.clipRect(0f, top, W.toFloat(), bottom)
            c.drawBitmap(couple, Rect(0, 0, couple.width, visibleH),
                RectF(left, top, left + dstW, bottom), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
            val grad = Paint().apply {
                // The bottom 160 px fade from transparent to bgDark, so the cropped photo edge
                // melts into the background.
                shader = LinearGradient(0f, bottom - 160f, 0f, bottom, 0x00000000,
                    alpha(bgDark, 238), Shader.TileMode.CLAMP)
            }
            c.drawRect(0f, bottom - 160f, W.toFloat(), bottom, grad)
            c.restore()
            val tw = 860
            val txtH = layoutHeight(mainText, vp, tw, 1.15f)
            // The verse block is anchored 36 px above the band's bottom, so longer verses grow
            // upward over the photo.
            val bottomY = bottom - txtH - 36f
            // The box adds 14 px above and below the text and 24 px on each side of the 860 px
            // text width.
            val boxH = txtH + 28f; val boxY = bottomY - 14f; val boxW = tw.toFloat() + 48f
            p.color = alpha(mix(pal.primary, Color.BLACK, 0.25f), 204)
            c.drawRoundRect(RectF(W / 2f - boxW / 2, boxY, W / 2f + boxW / 2, boxY + boxH), 18f, 18f, p)
            drawWrapped(c, mainText, vp, tw, W / 2f - tw / 2f, bottomY, Layout.Alignment.ALIGN_CENTER, 4)
        } else {
            // Without the photo the verse is larger and lighter, starts at y 1340 and allows up to
            // five lines.
            vp.textSize = 36f; vp.color = 0xFFE6EDF8.toInt()
            drawWrapped(c, mainText, vp, 860, W / 2f - 430f, 1340f, Layout.Alignment.ALIGN_CENTER, 5)
        }

        // RODAPÉ DE LIDERANÇA (3 colunas)
        p.color = 0x33FFFFFF; c.drawRect(60f, 1712f, W - 60f, 1714f, p)
        // The 1000 px between 40 px margins is split into three 333.3 px columns centred at about
        // 206.7, 540 and 873.3.
        val colW = (W - 80) / 3f
        val titles = listOf(settings.coordinatorTitle, settings.pastorTitle, settings.responsibleTitle)
        val names = listOf(settings.coordinatorName, settings.pastorName, settings.responsibleName)
        val tPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        tPaint.color = Color.WHITE; tPaint.typeface = montserrat(ctx, 800)
        tPaint.textAlign = Paint.Align.CENTER
        val nPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        nPaint.color = 0xFFDCE5F3.toInt(); nPaint.typeface = inter(ctx, 500)
        nPaint.textAlign = Paint.Align.CENTER
        // The titles and names lists are index-aligned, so column i pairs the i-th title with the
        // i-th name.
        for (i in 0 until 3) {
            val x = 40f + i * colW + colW / 2f
            fitText(tPaint, titles[i].uppercase(), colW - 16f, 27f)
            c.drawText(titles[i].uppercase(), x, 1775f, tPaint)
            fitText(nPaint, names[i], colW - 16f, 28f)
            c.drawText(names[i], x, 1820f, nPaint)
        }
        return bmp
    }

    /**
     * Draws the largest centred square of src as a circle of radius r at (cx, cy), with an
     * optional white disc behind it and an optional ring around it.
     */
    private fun drawCircleBitmap(
        c: Canvas, src: Bitmap, cx: Float, cy: Float, r: Float,
        ring: Int = 0, ringW: Float = 0f, fillWhite: Boolean = false,
    ) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        if (fillWhite) { p.color = Color.WHITE; c.drawCircle(cx, cy, r, p) }
        val side = minOf(src.width, src.height)
        // Crops the centred square: a 400x300 source gives side 300 with an x offset of 50.
        val sq = Bitmap.createBitmap(src, (src.width - side) / 2, (src.height - side) / 2, side, side)
        val shader = BitmapShader(sq, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val scale = (2 * r) / side
        // Scaling first and then translating maps the square onto the circle's bounding box. With
        // side 300 and r 80, the scale is 160/300.
        shader.setLocalMatrix(Matrix().apply {
            setScale(scale, scale); postTranslate(cx - r, cy - r)
        })
        p.shader = shader
        c.drawCircle(cx, cy, r, p)
        p.shader = null
        // The ring stroke is centred on the edge, so half its width covers the outer rim of the
        // image.
        if (ringW > 0f) {
            p.style = Paint.Style.STROKE; p.strokeWidth = ringW; p.color = ring
            c.drawCircle(cx, cy, r, p)
        }
    }

    private fun fitText(p: TextPaint, text: String, maxW: Float, start: Float) {
        p.textSize = start
        // Shrinks in 2 px steps and stops once the text fits or the size drops to 14 or below. Odd
        // starts such as 27 stop at 13.
        while (p.measureText(text) > maxW && p.textSize > 14f) p.textSize -= 2f
    }

    /** Desenha texto quebrado; devolve a altura total do layout. */
    private fun drawWrapped(
        c: Canvas, text: String, paint: TextPaint, width: Int, x: Float, y: Float,
        align: Layout.Alignment, maxLines: Int, spacing: Float = 1.15f,
    ): Int {
        // Lines beyond maxLines are cut and the last visible line ends with an ellipsis. Turning
        // padding off keeps the returned height equal to the line metrics.
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(align).setLineSpacing(0f, spacing).setIncludePad(false)
            .setMaxLines(maxLines).setEllipsize(android.text.TextUtils.TruncateAt.END).build()
        // The translate puts the layout's top-left corner at (x, y), so y here is a top edge, not
        // a baseline.
        c.save(); c.translate(x, y); layout.draw(c); c.restore()
        return layout.height
    }

    /**
     * Measures with the same builder settings as drawWrapped but without a line limit, and
     * defaults to 1.1 spacing.
     */
    private fun layoutHeight(text: String, p: TextPaint, width: Int, spacing: Float = 1.1f): Int =
        StaticLayout.Builder.obtain(text, 0, text.length, p, width)
            .setLineSpacing(0f, spacing).setIncludePad(false).build().height

    // ==================================================================
    //  CARTÃO DE AVISOS (1080x1350)
    // ==================================================================

    fun notices(ctx: Context, settings: AppSettings, notices: List<Notice>): Bitmap {
        val pal = ArtPalettes.resolve(settings)
        val scriptTf = font(ctx, ArtFonts.script(settings.scriptFont))
        val titleTf = font(ctx, ArtFonts.title(settings.titleFont))
        val W = 1080; val H = 1350
        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)

        val bgTop = Color.WHITE
        // The background runs from white at the top centre toward the accent colour at the
        // corners.
        val bgMid = mix(Color.WHITE, pal.accent, 0.20f)
        val bgBot = mix(Color.WHITE, pal.accent, 0.55f)
        p.shader = RadialGradient(W / 2f, 180f, 1200f,
            intArrayOf(bgTop, bgMid, bgBot), floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, W.toFloat(), H.toFloat(), p); p.shader = null

        // Faixa-título
        val bandH = 180f; val bandX = 330f; val bandY = 70f
        // The band starts at x 330, leaving room for the logo circle on the left, and ends 50 px
        // before the right edge.
        val band = RectF(bandX, bandY, W - 50f, bandY + bandH)
        p.shader = LinearGradient(band.left, 0f, band.right, 0f,
            pal.secondary, pal.accent, Shader.TileMode.CLAMP)
        p.setShadowLayer(20f, 0f, 8f, alpha(pal.primary, 51))
        c.drawRoundRect(band, 34f, 34f, p)
        p.clearShadowLayer(); p.shader = null
        val tp = TextPaint(Paint.ANTI_ALIAS_FLAG)
        tp.color = Color.WHITE; tp.textAlign = Paint.Align.CENTER; tp.typeface = titleTf
        tp.setShadowLayer(8f, 0f, 6f, 0x44000000)
        // The title is fitted to 640 px (the band width minus 60), starting at 150 px.
        fitText(tp, settings.bannerTitle, band.width() - 60f, 150f)
        // Same baseline centring as the date pill, here inside the band.
        val baseline = band.centerY() - (tp.descent() + tp.ascent()) / 2
        c.drawText(settings.bannerTitle, band.centerX(), baseline, tp)
        tp.clearShadowLayer()

        // Painel branco arredondado
        val panel = RectF(0f, 300f, W.toFloat(), H + 80f)
        // The panel extends 80 px below the bitmap, so only its top corners look rounded; the −6
        // shadow offset casts the shadow upward.
        p.color = Color.WHITE
        p.setShadowLayer(30f, 0f, -6f, alpha(pal.primary, 34))
        c.drawRoundRect(panel, 70f, 70f, p)
        p.clearShadowLayer()

        // Logo
        logo(ctx, settings, 400)?.let { lb ->
            p.color = Color.WHITE; p.setShadowLayer(18f, 0f, 6f, alpha(pal.primary, 64))
            // The white disc of radius 150 behind the 146 px logo, plus the 6 px ring, gives a
            // white border with its own soft shadow.
            c.drawCircle(175f, 175f, 150f, p); p.clearShadowLayer()
            drawCircleBitmap(c, lb, 175f, 175f, 146f, ring = Color.WHITE, ringW = 6f, fillWhite = true)
        }

        // "AVISOS DA SEMANA"
        tp.color = pal.primary; tp.typeface = titleTf; tp.letterSpacing = -0.01f
        fitText(tp, "AVISOS DA SEMANA", W - 120f, 92f)
        c.drawText("AVISOS DA SEMANA", W / 2f, 440f, tp); tp.letterSpacing = 0f
        p.color = pal.accent
        // A 420 px accent bar under the heading.
        c.drawRoundRect(RectF(W / 2f - 210f, 468f, W / 2f + 210f, 480f), 6f, 6f, p)

        // Cards
        val list = notices.filter { it.main.isNotBlank() || it.top.isNotBlank() }.take(4)
        // Cards share the 660 px between y 525 and 1185, with 24 px gaps.
        val contentTop = 525f; val contentBottom = 1185f
        val gap = 24f
        // With no notices n is 1, so the division stays valid and the loop simply draws no cards.
        val n = list.size.coerceAtLeast(1)
        // Card height is capped at 230. Three notices give (660 − 48)/3 = 204. One notice is
        // capped at 230 and centred starting at y = 525 + (660 − 230)/2 = 740.
        val cardH = ((contentBottom - contentTop - gap * (n - 1)) / n).coerceAtMost(230f)
        val totalH = cardH * n + gap * (n - 1)
        var y = contentTop + (contentBottom - contentTop - totalH) / 2
        val cardX = 48f; val cardW = W - 96f
        val iconSlotW = 210f

        val topTp = TextPaint(Paint.ANTI_ALIAS_FLAG)
        topTp.color = Color.WHITE; topTp.typeface = inter(ctx, 500); topTp.textSize = 42f
        val mainTp = TextPaint(Paint.ANTI_ALIAS_FLAG)
        mainTp.color = Color.WHITE; mainTp.typeface = titleTf
        val cardGradA = mix(pal.secondary, pal.primary, 0.30f)
        val cardGradB = mix(pal.primary, pal.secondary, 0.12f)

        for (notice in list) {
            val r = RectF(cardX, y, cardX + cardW, y + cardH)
            c.save()
            // Clipping to a rounded rect lets the two square fills below share the card's rounded
            // outer corners.
            c.clipPath(android.graphics.Path().apply { addRoundRect(r, 26f, 26f, android.graphics.Path.Direction.CW) })
            // The left 210 px is a flat accent slot for the icon; the rest gets a horizontal
            // gradient.
            p.color = pal.accent; c.drawRect(r.left, r.top, r.left + iconSlotW, r.bottom, p)
            p.shader = LinearGradient(r.left + iconSlotW, 0f, r.right, 0f,
                cardGradA, cardGradB, Shader.TileMode.CLAMP)
            c.drawRect(r.left + iconSlotW, r.top, r.right, r.bottom, p); p.shader = null
            c.restore()

            // The icon is 55% of the smaller of slot width and card height, so a 204 px card gives
            // 112 px.
            val iconSize = (minOf(iconSlotW, cardH) * 0.55f).toInt()
            (ContextCompat.getDrawable(ctx, iconRes(notice.icon))?.mutate())?.let { d ->
                val cx0 = (r.left + iconSlotW / 2 - iconSize / 2).toInt()
                val cy0 = (r.centerY() - iconSize / 2).toInt()
                d.setBounds(cx0, cy0, cx0 + iconSize, cy0 + iconSize)
                d.draw(c)
            }

            // Text starts 34 px after the icon slot; its width is 984 − 210 − 64 = 710 px.
            val tx = (r.left + iconSlotW + 34f)
            val textW = (cardW - iconSlotW - 64f).toInt()
            val main = notice.main.uppercase()
            var textSize = 50f
            mainTp.textSize = textSize
            val maxTextH = cardH - 36f
            val topLineH = if (notice.top.isNotBlank())
                // The top line's height includes a 4 px gap, matching the +4 used when it is
                // drawn.
                layoutHeight(notice.top.uppercase(), topTp, textW) + 4 else 0
            // The main text shrinks 2 px at a time from 50 until the top line plus main text fit
            // in the card height minus 36, or the size reaches 26.
            while (true) {
                val mainH = layoutHeight(main, mainTp, textW, 1.05f)
                if (topLineH + mainH <= maxTextH || textSize <= 26f) break
                textSize -= 2f; mainTp.textSize = textSize
            }
            // The final size is measured again so the text block can be centred vertically in the
            // card.
            val mainH = layoutHeight(main, mainTp, textW, 1.05f)
            var ty = r.centerY() - (topLineH + mainH) / 2f
            if (notice.top.isNotBlank()) {
                // drawWrapped returns the drawn height, so ty moves below the top line before the
                // main text is drawn.
                ty += drawWrapped(c, notice.top.uppercase(), topTp, textW, tx, ty,
                    Layout.Alignment.ALIGN_NORMAL, 2, 1.1f) + 4
            }
            drawWrapped(c, main, mainTp, textW, tx, ty, Layout.Alignment.ALIGN_NORMAL, 4, 1.05f)

            // Moves to the next card's top edge.
            y += cardH + gap
        }

        // Bloco inferior
        tp.typeface = scriptTf; tp.color = pal.primary
        // The slogan uses the script typeface in the primary colour, fitted to 960 px.
        fitText(tp, settings.slogan, W - 120f, 92f)
        c.drawText(settings.slogan, W / 2f, 1275f, tp)
        p.color = pal.accent
        // The underline is 55% of the slogan's width, capped at 520 px.
        val ruleW = minOf(tp.measureText(settings.slogan) * 0.55f, 520f)
        c.drawRoundRect(RectF(W / 2f - ruleW / 2, 1298f, W / 2f + ruleW / 2, 1306f), 4f, 4f, p)
        return bmp
    }

    // Ícones vetoriais dos avisos (drawables em res/drawable)
    fun iconRes(icon: NoticeIcon): Int = when (icon) {
        // The when is an expression, so it must cover every NoticeIcon value. Adding an enum
        // constant without a branch here fails compilation.
        NoticeIcon.MEGAFONE -> R.drawable.art_ic_megafone
        NoticeIcon.ORACAO -> R.drawable.art_ic_oracao
        NoticeIcon.CEIA -> R.drawable.art_ic_ceia
        NoticeIcon.MUSICA -> R.drawable.art_ic_musica
        NoticeIcon.BIBLIA -> R.drawable.art_ic_biblia
        NoticeIcon.CALENDARIO -> R.drawable.art_ic_calendario
        NoticeIcon.CORACAO -> R.drawable.art_ic_coracao
        NoticeIcon.PESSOAS -> R.drawable.art_ic_pessoas
    }
}
