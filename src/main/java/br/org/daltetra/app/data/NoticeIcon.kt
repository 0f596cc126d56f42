/*
 * Lists the icon kinds a notice can carry, each with a Portuguese label string.
 */
package br.org.daltetra.app.data

/** Ícone de um aviso. */
enum class NoticeIcon(val label: String) {
    MEGAFONE("Aviso"),
    ORACAO("Oração"),
    CEIA("Santa Ceia"),
    MUSICA("Louvor"),
    BIBLIA("Bíblia"),
    CALENDARIO("Data"),
    CORACAO("Amor"),
    PESSOAS("Grupo"),
}
