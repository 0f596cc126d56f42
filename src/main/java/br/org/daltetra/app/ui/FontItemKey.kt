package br.org.daltetra.app.ui

import br.org.daltetra.app.data.ArtFont

import kotlin.jvm.internal.Lambda

/**
 * Index-based key lookup over items. An index outside items throws.
 */
class FontItemKey(private val key: (@ParameterName(name = "it") ArtFont) -> Any, private val items: List<ArtFont>) : Lambda<Any>(
                1), Function1<Int, Any> {
                override fun invoke(index: Int): Any {
                    return key(items.get(index))
                }
            }
