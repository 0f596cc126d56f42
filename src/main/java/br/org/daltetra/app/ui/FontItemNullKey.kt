package br.org.daltetra.app.ui

import br.org.daltetra.app.data.ArtFont

// Default item key for the font list: no explicit key.
object FontItemNullKey : (ArtFont) -> Nothing? {
    /**
     * A null key lets the lazy list key these rows by position.
     */
    override fun invoke(font: ArtFont): Nothing? {
        return null
    }
}
