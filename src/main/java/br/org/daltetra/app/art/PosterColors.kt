package br.org.daltetra.app.art

/** Paleta do template. */
data class PosterColors(val dark: Int, val mid: Int, val hi: Int)
