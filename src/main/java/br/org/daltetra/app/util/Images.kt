/*
 * Loads bitmaps from an asset name, a content or file URI, or a plain file path, shrinks them so
 * the longer side fits maxSize, and keeps results in an LRU cache bounded by bytes. load builds
 * the cache key and falls back to decode. decode calls open twice, because the bounds pass
 * consumes the first stream before the pixel pass.
 */
package br.org.daltetra.app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.LruCache
import java.io.File
import java.io.InputStream

/**
 * Carrega imagens do app: "asset:NOME" (assets), caminho absoluto (com ou sem o sufixo "?v=..."),
 * ou uri content:// / file://. Reduz para caber em maxSize e guarda em memória; version separa
 * um arquivo novo salvo no mesmo caminho.
 */
object Images {
    /**
     * Capacity is 24 MiB measured by sizeOf in bitmap bytes, not by entry count. A 1080x1920
     * ARGB_8888 bitmap costs 8,294,400 bytes, so three of them fit.
     */
    private val cache = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    fun load(context: Context, source: String, maxSize: Int, version: Long = 0L): Bitmap? {
        // maxSize and version are part of the key, so the same path at another size or version
        // decodes anew. A failure inside decode is swallowed by runCatching and returns null,
        // which is never cached, so a later call tries again.
        val key = "$source#$maxSize#$version"
        cache.get(key)?.let { return it }
        val bmp = runCatching { decode(context, source, maxSize) }.getOrNull() ?: return null
        cache.put(key, bmp)
        return bmp
    }

    private fun open(context: Context, source: String): InputStream? = when {
        source.startsWith("asset:") -> context.assets.open(source.removePrefix("asset:"))
        source.startsWith("content:") || source.startsWith("file:") ->
            context.contentResolver.openInputStream(Uri.parse(source))
        else -> File(source.substringBefore("?v=")).inputStream()
    }

    private fun decode(context: Context, source: String, maxSize: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open(context, source)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Doubles the sample while halving once more still leaves the longer side at or above
        // maxSize. For 4000 px with maxSize 1000: 2000 ≥ 1000 gives 2, 1000 ≥ 1000 gives 4, 500
        // stops, so the decoded side is 1000 px.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSize) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val bmp = open(context, source)?.use { BitmapFactory.decodeStream(it, null, opts) } ?: return null
        val longest = maxOf(bmp.width, bmp.height)
        // Sampling only gets within a factor of two, so an exact scale finishes the job. For 3000
        // px with maxSize 1000, sampling by 2 gives 1500, then scaling by 0.667 gives 1000.
        if (longest <= maxSize) return bmp
        val scale = maxSize.toFloat() / longest
        // coerceAtLeast(1) keeps a very thin image from scaling its short side to zero pixels.
        return Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt().coerceAtLeast(1),
            (bmp.height * scale).toInt().coerceAtLeast(1), true)
    }
}
