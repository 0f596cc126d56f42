/*
 * Holds every user setting in one immutable data class whose defaults form a complete starting
 * profile, so an instance built with no arguments is usable.
 */
package br.org.daltetra.app.data

/**
 * The custom colours are ARGB ints with full alpha. The hex literals exceed the Int range, so
 * toInt() keeps their bits as negative values. The default font keys match the first entries in
 * ArtFonts.
 */
data class AppSettings(
    val userEmail: String = "",
    val userName: String = "",
    val handle: String = "IGREJAEXEMPLO",
    val bannerTitle: String = "CTU",
    val coordinatorTitle: String = "COORDENADOR · A22",
    val coordinatorName: String = "Ev. Marcos Pereira",
    val pastorTitle: String = "PASTOR PRESIDENTE",
    val pastorName: String = "Pr. Rafael Souza",
    val responsibleTitle: String = "RESP. P/ CONGREGAÇÃO",
    val responsibleName: String = "Pr. Tiago Lima",
    val verse: String = "Este é o dia que fez o Senhor; regozijemo-nos e alegremo-nos nele.",
    val verseRef: String = "Salmos 118:24",
    val slogan: String = "Juntos no mesmo propósito!",
    val customLogoPath: String = "",
    val showLeadershipPhoto: Boolean = true,
    val leadershipPhotoPath: String = "",
    val scriptFont: String = "greatvibes",
    val titleFont: String = "montserrat",
    val palette: String = "azul",
    val customPrimary: Int = 0xFF0D2C6B.toInt(),
    val customSecondary: Int = 0xFF1E88E5.toInt(),
    val customAccent: Int = 0xFF29B6F6.toInt(),
    val notificationsEnabled: Boolean = true
) {
    /**
     * This is true once the email has any non-whitespace character. The empty default email, or a
     * name without an email, means logged out.
     */
    val loggedIn: Boolean get() = userEmail.isNotBlank()
}
