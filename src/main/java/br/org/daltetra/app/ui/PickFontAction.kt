/*
 * Zero-argument action that passes the captured font's key to the onPick callback.
 */
package br.org.daltetra.app.ui

import br.org.daltetra.app.data.ArtFont

internal class PickFontAction(private val onPick: (String) -> Unit, private val font: ArtFont) : () -> Unit {
    override fun invoke() {
        onPick(font.key)
    }
}
