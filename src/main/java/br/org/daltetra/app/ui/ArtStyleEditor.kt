/*
 * Shows a collapsible card for choosing the art's color palette and its two fonts. It reads the
 * current settings from Repo.settings and writes every pick straight back through
 * Repo.updateSettings. ArtStyleEditor owns the only local state, the open flag. Everything else is
 * derived from the collected settings on each recomposition, so a write to the repository redraws
 * the swatches, sliders and font chips. HueSlider, with hueColor and hueOf, turns a stored ARGB
 * color into a slider position and back, keeping saturation and brightness fixed for each color
 * slot.
 */
package br.org.daltetra.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import br.org.daltetra.app.data.ArtFont
import br.org.daltetra.app.data.ArtFonts
import br.org.daltetra.app.data.ArtPalettes
import br.org.daltetra.app.data.Repo

/**
 * Editor de paleta de cores e de fontes da arte. Fica fechado por padrão; o usuário abre para
 * trocar as cores e as fontes manuscrita (Parabéns/nome) e dos títulos. As mudanças são salvas
 * na hora via [Repo.updateSettings].
 */
@Composable
fun ArtStyleEditor(modifier: Modifier = Modifier) {
    // collectAsState with no initial value needs a StateFlow, so the first frame already shows the
    // stored settings. Each updateSettings call below triggers recomposition through this value.
    val settings by Repo.settings.collectAsState()
    // rememberSaveable keeps the expanded state across configuration changes, and the card starts
    // collapsed.
    var open by rememberSaveable { mutableStateOf(false) }
    // Zero card padding lets the clickable header row reach the card edges. The row applies its
    // own 16dp padding after clickable, so the whole padded area toggles the card.
    AppCard(modifier = modifier, contentPadding = PaddingValues(0.dp)) {
        Column {
            Row(
                modifier = Modifier.fillMaxWidth().clickable { open = !open }.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.Tune, contentDescription = null, tint = MaterialTheme.colorScheme.secondary)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("Cores e fontes", style = MaterialTheme.typography.titleSmall)
                    // The summary line lets a collapsed card still show the active palette and
                    // both font labels.
                    Text(
                        "${ArtPalettes.resolve(settings).label} · ${ArtFonts.script(settings.scriptFont).label} · ${ArtFonts.title(settings.titleFont).label}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The content description names the action that a tap will take, not the current
                // state.
                Icon(if (open) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore, contentDescription = if (open) "Fechar" else "Abrir")
            }
            // The editing controls are composed only while open, so a collapsed card composes none
            // of the lazy rows or sliders.
            if (open) {
                Column(
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    SectionLabel("Cores")
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // A preset is selected when its key equals settings.palette. Picking one
                        // changes only the palette key and leaves the stored custom colors as they
                        // are.
                        items(ArtPalettes.presets) { p ->
                            Swatch(
                                colors = listOf(Color(p.primary), Color(p.accent)),
                                label = p.label,
                                selected = settings.palette == p.key,
                                onClick = { Repo.updateSettings { it.copy(palette = p.key) } },
                            )
                        }
                        // The custom entry is appended after the presets. It writes the literal
                        // key "custom", the same string tested below to decide whether the sliders
                        // are shown.
                        item {
                            // Miniatura da paleta personalizada com as 3 cores escolhidas.
                            Swatch(
                                colors = listOf(
                                    Color(settings.customPrimary),
                                    Color(settings.customSecondary),
                                    Color(settings.customAccent),
                                ),
                                label = "Personalizada",
                                selected = settings.palette == "custom",
                                onClick = { Repo.updateSettings { it.copy(palette = "custom") } },
                            )
                        }
                    }
                    // Each slider keeps only the hue the user picks, while saturation and
                    // brightness are fixed per slot. The first drag therefore replaces whatever
                    // saturation and brightness the stored color had. For example, hue 120 with
                    // 0.85 and 0.42 gives an opaque color of about RGB(16, 107, 16).
                    if (settings.palette == "custom") {
                        // The sat and value passed here must match the ones in onChange, or the
                        // preview dot would differ from the color that gets saved.
                        HueSlider(
                            label = "Cor escura (títulos e fundo)",
                            hue = hueOf(settings.customPrimary),
                            sat = 0.85f, value = 0.42f,
                            onChange = { Repo.updateSettings { s -> s.copy(customPrimary = hueColor(it, 0.85f, 0.42f)) } },
                        )
                        HueSlider(
                            label = "Cor das faixas e cartões",
                            hue = hueOf(settings.customSecondary),
                            sat = 0.82f, value = 0.82f,
                            onChange = { Repo.updateSettings { s -> s.copy(customSecondary = hueColor(it, 0.82f, 0.82f)) } },
                        )
                        HueSlider(
                            label = "Cor de destaque",
                            hue = hueOf(settings.customAccent),
                            sat = 0.75f, value = 0.96f,
                            onChange = { Repo.updateSettings { s -> s.copy(customAccent = hueColor(it, 0.75f, 0.96f)) } },
                        )
                    }

                    // Each font row stores only the chosen key, and every chip draws the sample
                    // text in its candidate font.
                    SectionLabel("Fonte manuscrita (Parabéns, nome e frase final)", modifier = Modifier.padding(top = 6.dp))
                    FontRow(
                        fonts = ArtFonts.script,
                        selectedKey = settings.scriptFont,
                        onPick = { key -> Repo.updateSettings { it.copy(scriptFont = key) } },
                        sample = "Parabéns",
                    )

                    SectionLabel("Fonte dos títulos", modifier = Modifier.padding(top = 6.dp))
                    FontRow(
                        fonts = ArtFonts.title,
                        selectedKey = settings.titleFont,
                        onPick = { key -> Repo.updateSettings { it.copy(titleFont = key) } },
                        sample = "AVISOS",
                    )

                    // Restoring defaults resets the two font keys and the palette key but leaves
                    // customPrimary, customSecondary and customAccent untouched. Selecting the
                    // custom swatch again therefore brings back the earlier colors.
                    TextButton(onClick = { Repo.updateSettings { it.copy(scriptFont = "greatvibes", titleFont = "montserrat", palette = "azul") } }) {
                        Text("Restaurar padrão")
                    }
                }
            }
        }
    }
}

/** Slider de matiz (0–359) que mostra a cor resultante antes do controle. */
@Composable
private fun HueSlider(label: String, hue: Float, sat: Float, value: Float, onChange: (Float) -> Unit) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The preview dot, the thumb and the active track all use the same hue, sat and value.
            // They show exactly the color that onChange would store for this position.
            Box(Modifier.size(18.dp).clip(CircleShape).background(Color(hueColor(hue, sat, value))))
            Spacer(Modifier.width(8.dp))
            Text(label, style = MaterialTheme.typography.labelMedium)
        }
        // The slider is driven by the hue passed in, not by local state. A drag calls onChange and
        // the caller saves the new color. The next recomposition reads the hue back through hueOf,
        // so the position follows the stored color after rounding to 8-bit channels.
        Slider(
            value = hue,
            onValueChange = onChange,
            valueRange = 0f..359f,
            colors = SliderDefaults.colors(
                thumbColor = Color(hueColor(hue, sat, value)),
                activeTrackColor = Color(hueColor(hue, sat, value)),
            ),
        )
    }
}

/** Converte matiz/saturação/brilho em inteiro ARGB (via [android.graphics.Color.HSVToColor]). */
private fun hueColor(hue: Float, sat: Float, value: Float): Int =
    android.graphics.Color.HSVToColor(floatArrayOf(hue, sat, value))

/** Extrai a matiz (0–359) de uma cor ARGB para posicionar o slider. */
private fun hueOf(color: Int): Float {
    // colorToHSV fills hue, saturation and value into this array. Only index 0 is returned, so the
    // stored color's saturation and value play no part in the slider position.
    val hsv = FloatArray(3)
    android.graphics.Color.colorToHSV(color, hsv)
    return hsv[0]
}

/**
 * Draws a circular swatch with its label below. The gradient runs through the given colors in
 * order: two for presets and three for the custom palette.
 */
@Composable
private fun Swatch(colors: List<Color>, label: String, selected: Boolean, onClick: () -> Unit) {
    // The fixed 72dp width, together with maxLines = 1, keeps long labels from widening the row.
    Column(
        modifier = Modifier.width(72.dp).clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Selection shows as a 3dp border in the secondary color instead of the 1dp outline,
        // together with a primary-colored label.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(Brush.linearGradient(colors))
                .border(if (selected) 3.dp else 1.dp, if (selected) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.outline, CircleShape),
        )
        Spacer(Modifier.height(4.dp))
        Text(
            label,
            style = MaterialTheme.typography.labelMedium,
            color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
        )
    }
}

/** Faixa horizontal de chips de fonte; cada chip se exibe na própria fonte. */
@Composable
private fun FontRow(fonts: List<ArtFont>, selectedKey: String, sample: String, onPick: (String) -> Unit) {
    // The context is captured once here and passed to every ArtFont.family call below.
    val context = LocalContext.current
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A chip is selected when its key equals selectedKey. If the key matches none of the
        // fonts, no chip is highlighted.
        items(fonts) { f ->
            val selected = f.key == selectedKey
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(if (selected) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.surfaceVariant)
                    .clickable { onPick(f.key) }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            ) {
                // remember keyed on f.key loads each family once and reloads it only if the key at
                // that position changes. The captured context is not one of the keys.
                Text(
                    text = sample,
                    style = MaterialTheme.typography.titleMedium,
                    color = if (selected) MaterialTheme.colorScheme.onSecondary else MaterialTheme.colorScheme.onSurface,
                    fontFamily = remember(f.key) { f.family(context) },
                )
            }
        }
    }
}
