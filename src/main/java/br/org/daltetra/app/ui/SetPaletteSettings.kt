/*
 * Settings transform that returns a copy of the given AppSettings with palette replaced by the
 * captured palette's key.
 */
package br.org.daltetra.app.ui

import br.org.daltetra.app.data.AppSettings
import br.org.daltetra.app.data.ArtPalette

internal class SetPaletteSettings(private val pal: ArtPalette) : (AppSettings) -> AppSettings {
    override fun invoke(s: AppSettings) = s.copy(palette = pal.key)
}
