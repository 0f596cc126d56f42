/*
 * Holds a fixed set of named Compose colors in one singleton object, so callers share the same
 * values.
 */
package br.org.daltetra.app.ui

import androidx.compose.ui.graphics.Color

object Brand {
    val Navy = Color(0xFF0D2C6B)
    val Blue = Color(0xFF1E88E5)
    val Sky = Color(0xFF29B6F6)
    val Ice = Color(0xFFE3EEFC)
    val Background = Color(0xFFF4F7FC)
    val Ink = Color(0xFF1B2438)
    val Muted = Color(0xFF5F6C85)
    val Outline = Color(0xFFDCE3EE)
    val Amber = Color(0xFF8A4B00)
    val AmberBg = Color(0xFFFDEBD3)
}
