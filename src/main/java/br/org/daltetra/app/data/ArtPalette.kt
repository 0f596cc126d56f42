package br.org.daltetra.app.data

/**
 * A colour palette for generated art, made of three colours:
 *  - primary
 *  - secondary
 *  - accent
 */
data class ArtPalette(
    val key: String,
    val label: String,
    val primary: Int,
    val secondary: Int,
    val accent: Int
)
