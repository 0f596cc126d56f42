package br.org.daltetra.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import br.org.daltetra.app.util.Images

// Carrega a foto do uri escolhido via [Images] (tamanho máximo 1600).
internal suspend fun loadBitmap(context: Context, uri: Uri): Bitmap? =
    Images.load(context, uri.toString(), 1600, System.nanoTime())
