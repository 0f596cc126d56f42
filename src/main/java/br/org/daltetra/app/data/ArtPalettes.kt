/*
 * Picks the art palette for the current settings, either one of six fixed presets or one built
 * from the custom colours stored in the settings.
 */
package br.org.daltetra.app.data

object ArtPalettes {
    val presets: List<ArtPalette> = listOf(
        ArtPalette("azul",     "Azul",            0xFF0D2C6B.toInt(), 0xFF1E88E5.toInt(), 0xFF29B6F6.toInt()),
        ArtPalette("vinho",    "Vinho",           0xFF5A0F24.toInt(), 0xFFB0264B.toInt(), 0xFFF06292.toInt()),
        ArtPalette("verde",    "Verde",           0xFF0B4D3B.toInt(), 0xFF1B9E6E.toInt(), 0xFF4DD0A1.toInt()),
        ArtPalette("roxo",     "Roxo",            0xFF2E1A6B.toInt(), 0xFF6A3FD1.toInt(), 0xFFB39DFF.toInt()),
        ArtPalette("dourado",  "Preto e dourado", 0xFF1A1A1A.toInt(), 0xFF8C6A1F.toInt(), 0xFFE0B13C.toInt()),
        ArtPalette("laranja",  "Laranja",         0xFF5C2A06.toInt(), 0xFFE0701B.toInt(), 0xFFFFB74D.toInt())
    )

    /** Resolve the active palette for the current settings. */
    fun resolve(s: AppSettings): ArtPalette {
        // The key "custom" skips the preset list and builds the palette from the three custom
        // colour fields.
        if (s.palette == "custom") {
            return ArtPalette("custom", "Minhas cores", s.customPrimary, s.customSecondary, s.customAccent)
        }
        // An unknown key falls back to the first preset, "azul", so resolve always returns a
        // palette.
        return presets.firstOrNull { it.key == s.palette } ?: presets.first()
    }
}
