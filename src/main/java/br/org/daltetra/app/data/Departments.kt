package br.org.daltetra.app.data

/**
 * The default department list.
 */
object Departments {
    /**
     * Only the first entry contains " - "; short() returns the others unchanged.
     */
    val defaults = listOf(
        "EBD - Escola Bíblica Dominical",
        "Conjunto",
        "Grupo Jovem",
        "Coral",
        "Campanha evangelizadora",
        "União de Adolescentes",
        "Comissão do Círculo de Oração",
        "Grupo Alfa",
        "Auxiliar local",
        "Discipulado"
    )

    /** Shortened display: the part before " - ", trimmed. */
    fun short(d: String): String = d.substringBefore(" - ").trim()
}
