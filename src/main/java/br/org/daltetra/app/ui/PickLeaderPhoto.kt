package br.org.daltetra.app.ui

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Troca da foto: carrega a imagem e, se deu certo, grava-a, ambos em Dispatchers.IO. */
suspend fun pickLeaderPhoto(context: Context, uri: Uri) {
    val bmp = withContext(Dispatchers.IO) { loadLeaderBitmap(context, uri) }
    // A null bitmap means loading failed, so nothing is saved and the stored photo stays.
    if (bmp != null) withContext(Dispatchers.IO) { saveLeaderPhoto(bmp) }
}
