package br.org.daltetra.app.ui

// Estado do seletor de foto: só abre a folha.
class PhotoPickerState(
    val openSheet: () -> Unit,
)
