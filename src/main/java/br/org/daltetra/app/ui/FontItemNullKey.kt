package br.org.daltetra.app.ui

import br.org.daltetra.app.data.ArtFont

import kotlin.jvm.internal.Lambda

// Default item key for the font list: no explicit key.
object FontItemNullKey : Lambda<Nothing?>(1), Function1<ArtFont, Nothing?> {
                /**
                 * A null key lets the lazy list key these rows by position.
                 */
                override fun invoke(it: ArtFont): Nothing? {
                    return null
                }
            }
