/*
 * Maps a list index to the content type of the font at that position; an out-of-range index
 * throws.
 */
package br.org.daltetra.app.ui

import br.org.daltetra.app.data.ArtFont

class FontItemContentType(private val contentType: (ArtFont) -> Any?, private val items: List<ArtFont>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
