/*
 * Declares the app's five tabs, each pairing a display label with an outlined Material icon.
 */
package br.org.daltetra.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cake
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Person
import androidx.compose.ui.graphics.vector.ImageVector

/** Abas do app, com rótulo e ícone. */
enum class Tab(val label: String, val icon: ImageVector) {
    /**
     * Declaration order sets ordinals and the order of entries, so HOME is ordinal 0.
     */
    HOME("Início", Icons.Outlined.Home),
    BIRTHDAYS("Aniversários", Icons.Outlined.Cake),
    AGENDA("Agenda", Icons.Outlined.CalendarMonth),
    ARTS("Artes", Icons.Outlined.Palette),
    /**
     * PROFILE comes last with ordinal 4, and the trailing comma after it is valid Kotlin.
     */
    PROFILE("Perfil", Icons.Outlined.Person),
}
