package br.org.daltetra.app.ui

import br.org.daltetra.app.data.ArtPalette

import kotlin.jvm.internal.Lambda

// Default item key for the palette list: no explicit key.
object PaletteItemNullKey : Lambda<Nothing?>(1), Function1<ArtPalette, Nothing?> {
                    /**
                     * A null key makes the lazy list key this row by its position.
                     */
                    override fun invoke(it: ArtPalette): Nothing? {
                        return null
                    }
                }
