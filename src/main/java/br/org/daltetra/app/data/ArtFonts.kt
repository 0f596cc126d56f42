/*
 * Lists the fonts offered for script and title text as two fixed registries. It resolves a stored
 * key to its font, and falls back to the first entry of the list when the key is not found.
 */
package br.org.daltetra.app.data

object ArtFonts {
    val script: List<ArtFont> = listOf(
        ArtFont("greatvibes", "Great Vibes", "GreatVibes.ttf"),
        ArtFont("allura", "Allura", "Allura.ttf"),
        ArtFont("dancing", "Dancing Script", "DancingScript.ttf", 600),
        ArtFont("pacifico", "Pacifico", "Pacifico.ttf"),
        ArtFont("playfair", "Playfair Itálico", "PlayfairItalic.ttf", 600),
    )

    val title: List<ArtFont> = listOf(
        ArtFont("montserrat", "Montserrat", "Montserrat.ttf", 900),
        ArtFont("poppins", "Poppins", "PoppinsBlack.ttf"),
        ArtFont("anton", "Anton", "Anton.ttf"),
        ArtFont("bebas", "Bebas Neue", "BebasNeue.ttf"),
        ArtFont("oswald", "Oswald", "Oswald.ttf", 700),
    )

    /**
     * A key from the other list also falls back: passing "bebas" to script gives Great Vibes.
     */
    fun script(key: String): ArtFont = script.firstOrNull { it.key == key } ?: script.first()
    fun title(key: String): ArtFont = title.firstOrNull { it.key == key } ?: title.first()
}
