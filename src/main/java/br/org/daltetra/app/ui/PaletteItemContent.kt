package br.org.daltetra.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color

import br.org.daltetra.app.data.AppSettings
import br.org.daltetra.app.data.ArtPalette

import kotlin.jvm.internal.Lambda

/**
 * Renders the swatch for the palette at index p2. The items and settingsState it reads are fixed
 * when this object is constructed.
 */
class PaletteItemContent(private val items: List<ArtPalette>, private val settingsState: State<AppSettings>) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
                    override fun invoke(p1: LazyItemScope, p2: Int, p3: Composer, p4: Int) {
                        sourceInformation(p3, "C178@8826L22:LazyDsl.kt#428nma")
                        // Mark which arguments changed since the last composition.
                        var dirty: Int = p4
                        // If the caller gave no change info for p1, ask the composer and record 4
                        // for changed or 2 for unchanged.
                        if (p4 and 6 == 0) {
                            dirty = dirty or (if (p3.changed(p1)) 4 else 2)
                        }
                        // The same for the index p2, using the next bit group: 32 for changed, 16
                        // for unchanged.
                        if (p4 and 0x30 == 0) {
                            dirty = dirty or (if (p3.changed(p2)) 32 else 16)
                        }
                        // Masking with 0x93 and getting 146 (0x92) means both arguments were
                        // reported unchanged, so the composer may skip. Bit 0 of dirty is passed
                        // along to force or allow execution.
                        if (p3.shouldExecute(dirty and 0x93 != 146, dirty and 1)) {
                            if (isTraceInProgress()) {
                                traceEventStart(
                                    -632812321,
                                    dirty,
                                    -1,
                                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                                )
                            }
                            val item: ArtPalette = items.get(p2)
                            val itemDirty: Int = dirty and 14
                            val pal: ArtPalette = item
                            p3.startReplaceGroup(-972139892)
                            sourceInformation(p3, "C*94@4631L54,90@4367L318:ArtStyleEditor.kt#2vsh4s")
                            val compos: List<Color> = listOf<Color>(
                                Color(pal.primary),
                                Color(pal.secondary),
                                Color(pal.accent)
                            )
                            val name: String = pal.label
                            // The swatch shows as selected when the stored palette key equals this
                            // palette's key.
                            val selected: Boolean =
                                settingsState.value.palette == pal.key
                            p3.startReplaceGroup(5004770)
                            sourceInformation(p3, "CC(remember):ArtStyleEditor.kt#9igjgp")
                            val invalid: Boolean =
                                false or (((itemDirty and 0x70) xor 0x30) > 32 && p3.changed(pal)) or (itemDirty and 0x30 == 32)
                            var it: Any? = p3.rememberedValue()
                            // A new ApplyPalette is stored only when the slot is empty or invalid
                            // is true. Otherwise the remembered action is reused.
                            if (invalid || it === Composer.Empty) {
                                val value: Any = ApplyPalette(pal)
                                p3.updateRememberedValue(value)
                                it = value
                            }
                            val onClick: Function0<Unit> = it as Function0<Unit>
                            p3.endReplaceGroup()
                            Swatch(compos, name, selected, onClick, p3, 0)
                            p3.endReplaceGroup()
                            if (isTraceInProgress()) {
                                traceEventEnd()
                            }
                        } else {
                            // Nothing changed, so the output from the last composition stays.
                            p3.skipToGroupEnd()
                        }
                    }
                }
