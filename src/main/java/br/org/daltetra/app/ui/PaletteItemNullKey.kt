package br.org.daltetra.app.ui

import br.org.daltetra.app.data.ArtPalette

// Default item key for the palette list: no explicit key.
object PaletteItemNullKey : (ArtPalette) -> Nothing? {
    /**
     * A null key makes the lazy list key this row by its position.
     */
    override fun invoke(palette: ArtPalette): Nothing? {
        return null
    }
}
