package br.org.daltetra.app.data

import java.time.LocalDate

/** Um membro do culto. */
data class Member(
    val id: String,
    val name: String,
    /** ISO yyyy-MM-dd. */
    val birth: String,
    val phone: String = "",
    val neighborhood: String = "",
    val occupation: String = "",
    val departments: List<String> = emptyList(),
    /** Caminho opcional para uma foto. */
    val photo: String? = null,
    val photoVersion: Long = 0,
) {
    /**
     * Unparsable birth text yields null, so isBirthday returns false and ageOn returns null.
     */
    val birthDate: LocalDate?
        get() = runCatching { LocalDate.parse(birth) }.getOrNull()

    val hasPhoto: Boolean get() = !photo.isNullOrBlank()

    val initials: String
        get() {
            // Particles are skipped, so "Maria da Silva" gives "MS".
            val parts = name.trim().split(" ").filter {
                it.isNotBlank() && it.lowercase() !in SMALL_WORDS
            }
            val first = parts.firstOrNull()?.firstOrNull()?.uppercaseChar() ?: '?'
            val last = if (parts.size > 1) parts.last().firstOrNull()?.uppercaseChar() else null
            return last?.let { "$first$it" } ?: first.toString()
        }

    /** Primeiro + último nome. */
    val shortName: String
        get() {
            val parts = name.trim().split(" ").filter { it.isNotBlank() }
            return if (parts.size <= 2) parts.joinToString(" ")
            else "${parts.first()} ${parts.last()}"
        }

    /**
     * A blank name yields an empty string.
     */
    val firstName: String get() = name.trim().split(" ").firstOrNull().orEmpty()

    /** Aniversário "em branco" (29/2) em ano não bissexto conta no dia 28. */
    fun isBirthday(day: LocalDate): Boolean {
        val b = birthDate ?: return false
        // A 29/2 birth matches 28/2 only in non-leap years. In leap years it needs 29/2 exactly.
        return if (b.monthValue == 2 && b.dayOfMonth == 29 && !day.isLeapYear) {
            day.monthValue == 2 && day.dayOfMonth == 28
        } else b.monthValue == day.monthValue && b.dayOfMonth == day.dayOfMonth
    }

    fun ageOn(day: LocalDate): Int? {
        val b = birthDate ?: return null
        var age = day.year - b.year
        // Subtract one while this year's birthday is still ahead: born 2000-05-10, on 2024-05-09
        // this gives 23. A 29/2 birth has its birthday on 28/2 of other years, as in isBirthday.
        // Ages outside 0..120 yield null.
        if (!isBirthday(day) && (day.monthValue < b.monthValue ||
            (day.monthValue == b.monthValue && day.dayOfMonth < b.dayOfMonth))
        ) age--
        return age.takeIf { it in 0..120 }
    }

    companion object {
        val SMALL_WORDS = setOf("de", "da", "do", "das", "dos", "e")
    }
}
