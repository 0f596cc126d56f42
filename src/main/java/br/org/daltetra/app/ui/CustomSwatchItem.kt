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
import br.org.daltetra.app.data.Repo

/**
 * List item for the user's own colours. It reads settingsState.value while composing, so changes
 * to the settings recompose it.
 */
internal class CustomSwatchItem(private val settingsState: State<AppSettings>) : Function3<LazyItemScope, Composer, Int, Unit> {
                        override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
                            sourceInformation(p2, "C101@5053L55,97@4771L337:ArtStyleEditor.kt#2vsh4s")
                            // When the masked bits equal 0x10 and the composer is skipping, no
                            // input changed and the previous output is kept.
                            if (p3 and 0x11 == 0x10 && p2.skipping) {
                                p2.skipToGroupEnd()
                            } else {
                                if (isTraceInProgress()) {
                                    traceEventStart(
                                        2021393423,
                                        p3,
                                        -1,
                                        "br.org.daltetra.app.ui.ArtStyleEditor.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ArtStyleEditor.kt:97)"
                                    )
                                }
                                val compos: List<Color> = listOf<Color>(
                                    Color(settingsState.value.customPrimary),
                                    Color(settingsState.value.customSecondary),
                                    Color(settingsState.value.customAccent)
                                )
                                // This compares against the literal "custom", the same value the
                                // click below writes.
                                val selected: Boolean =
                                    settingsState.value.palette == "custom"
                                p2.startReplaceGroup(1849434622)
                                sourceInformation(p2, "CC(remember):ArtStyleEditor.kt#9igjgp")
                                var it: Any? = p2.rememberedValue()
                                // The lambda captures nothing that varies, so it is built once and
                                // reused on every recomposition.
                                if (it === Composer.Empty) {
                                    val value: Any = { Repo.updateSettings({ s: AppSettings -> s.copy(palette = "custom") }) }
                                    p2.updateRememberedValue(value)
                                    it = value
                                }
                                val onClick: Function0<Unit> = it as Function0<Unit>
                                p2.endReplaceGroup()
                                Swatch(compos, "Minhas cores", selected, onClick, p2, 3120)
                                if (isTraceInProgress()) {
                                    traceEventEnd()
                                }
                            }
                        }
                    }
