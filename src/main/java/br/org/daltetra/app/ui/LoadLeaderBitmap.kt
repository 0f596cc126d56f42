package br.org.daltetra.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import br.org.daltetra.app.util.Images

/** Carrega uma foto escolhida no seletor de imagens. */
internal suspend fun loadLeaderBitmap(context: Context, uri: Uri): Bitmap? =
    Images.load(context, uri.toString(), 1000, System.nanoTime())
