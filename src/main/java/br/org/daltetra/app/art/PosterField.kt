package br.org.daltetra.app.art

/** Campo de texto editável de um template. */
data class PosterField(val key: String, val label: String, val default: String,
                       val multi: Boolean, val switch: Boolean = false)
