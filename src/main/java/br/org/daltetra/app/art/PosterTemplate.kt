/*
 * Describes one poster template: its file, pixel size, palette, editable fields, optional photo,
 * and lists of background slots, themes and colour presets, with getters derived from them.
 */
package br.org.daltetra.app.art

data class PosterTemplate(
    val key: String, val label: String, val file: String,
    val width: Int, val height: Int, val logo: String,
    val photo: String?,            // null = sem foto
    val colors: PosterColors, val fields: List<PosterField>,
    val internal: Boolean,
    val bg: List<String> = emptyList(),                 // slots de foto do fundo
    val themes: List<Pair<String, String>> = emptyList(),  // variantes selecionáveis
    val presets: List<Pair<String, PosterColors>> = emptyList(), // presets de cores
) {
    val hasPhoto get() = photo != null
    val hasSlots get() = bg.isNotEmpty()
    /**
     * With no background slots one photo is still allowed; three slots allow 3.
     */
    val maxBgPhotos get() = if (bg.isEmpty()) 1 else bg.size
    /**
     * The thumbnail path is derived only from key.
     */
    val thumb get() = "posters/thumbs/${key}.jpg"
}
