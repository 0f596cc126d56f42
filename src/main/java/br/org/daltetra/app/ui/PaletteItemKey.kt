/*
 * Maps a list index to the non-null key of the palette at that position.
 */
package br.org.daltetra.app.ui

import br.org.daltetra.app.data.ArtPalette

class PaletteItemKey(private val key: (ArtPalette) -> Any, private val items: List<ArtPalette>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
