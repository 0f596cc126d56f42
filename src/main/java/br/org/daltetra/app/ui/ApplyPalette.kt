/*
 * Zero-argument action that saves the captured palette as the current one by passing
 * SetPaletteSettings to Repo.updateSettings.
 */
package br.org.daltetra.app.ui

import br.org.daltetra.app.data.ArtPalette
import br.org.daltetra.app.data.Repo

internal class ApplyPalette(private val pal: ArtPalette) : () -> Unit {
    override fun invoke() = Repo.updateSettings(SetPaletteSettings(pal))
}
