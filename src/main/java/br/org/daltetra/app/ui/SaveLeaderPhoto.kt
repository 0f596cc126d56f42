package br.org.daltetra.app.ui

import android.graphics.Bitmap

import br.org.daltetra.app.data.Repo

/** Grava a foto da liderança no repositório. */
internal suspend fun saveLeaderPhoto(bmp: Bitmap) {
    // Runs on the caller's dispatcher; pickLeaderPhoto calls it inside Dispatchers.IO.
    Repo.setLeadershipPhoto(bmp)
}
