package br.org.daltetra.app.art

/** Famílias de fonte oferecidas nos posters (chave to nome exibido). */
object PosterFonts {
    /**
     * The empty key is the "Original" entry; other keys map to display names.
     */
    val options = listOf("" to "Original", "Anton" to "Anton", "Bebas" to "Bebas Neue",
        "BarlowC" to "Barlow Condensed", "Montserrat" to "Montserrat",
        "Oswald" to "Oswald", "Poppins" to "Poppins", "Playfair" to "Playfair")
}
