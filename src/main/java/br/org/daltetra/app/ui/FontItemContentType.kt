package br.org.daltetra.app.ui

import br.org.daltetra.app.data.ArtFont

import kotlin.jvm.internal.Lambda

/**
 * Returns the content type of the font at index. The result may be null.
 */
class FontItemContentType(private val contentType: (@ParameterName(name = "it") ArtFont) -> Any?, private val items: List<ArtFont>) : Lambda<Any?>(
                1), Function1<Int, Any?> {
                override fun invoke(index: Int): Any? {
                    return contentType.invoke(items.get(index))
                }
            }
