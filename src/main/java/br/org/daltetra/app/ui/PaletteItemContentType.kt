/*
 * Maps a list index to the content type, possibly null, of the palette at that position in items.
 */
package br.org.daltetra.app.ui

import br.org.daltetra.app.data.ArtPalette

class PaletteItemContentType(private val contentType: (ArtPalette) -> Any?, private val items: List<ArtPalette>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
