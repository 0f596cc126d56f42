/*
 * Maps a list index to the key of the font at that position in items.
 */
package br.org.daltetra.app.ui

import br.org.daltetra.app.data.ArtFont

class FontItemKey(private val key: (ArtFont) -> Any, private val items: List<ArtFont>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
