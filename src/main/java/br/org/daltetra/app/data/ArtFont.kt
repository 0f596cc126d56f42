package br.org.daltetra.app.data

/** Fonte disponível para as artes: chave, rótulo, arquivo e peso. */
data class ArtFont(val key: String, val label: String, val file: String, val weight: Int = 400)
