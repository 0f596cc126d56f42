package br.org.daltetra.app.ui

import br.org.daltetra.app.data.ArtPalette

import kotlin.jvm.internal.Lambda

/**
 * Adapts a per-palette key function to the list's index-based lookup. An index outside items
 * throws.
 */
class PaletteItemKey(private val key: (@ParameterName(name = "it") ArtPalette) -> Any, private val items: List<ArtPalette>) : Lambda<Any>(
                    1), Function1<Int, Any> {
                    override fun invoke(index: Int): Any {
                        return key(items.get(index))
                    }
                }
