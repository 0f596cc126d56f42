package br.org.daltetra.app.ui

import br.org.daltetra.app.data.ArtPalette

import kotlin.jvm.internal.Lambda

/**
 * Maps a list index to the content type of the palette at that index. The result may be null.
 */
class PaletteItemContentType(private val contentType: (@ParameterName(name = "it") ArtPalette) -> Any?, private val items: List<ArtPalette>) : Lambda<Any?>(
                    1), Function1<Int, Any?> {
                    override fun invoke(index: Int): Any? {
                        return contentType.invoke(items.get(index))
                    }
                }
