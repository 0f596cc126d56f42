/*
 * Formats dates and phone numbers as Portuguese display text using PT_BR; friendly is built from
 * weekdayLong and monthLong.
 */
package br.org.daltetra.app.data

import java.time.LocalDate
import java.time.Month
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle

object Fmt {
    private val fullDate = DateTimeFormatter.ofPattern("dd 'DE' MMMM 'DE' yyyy", PT_BR)

    fun weekdayShort(d: LocalDate): String =
        d.dayOfWeek.getDisplayName(TextStyle.SHORT, PT_BR)
            .replace(".", "").uppercase(PT_BR)

    fun weekdayLong(d: LocalDate): String =
        d.dayOfWeek.getDisplayName(TextStyle.FULL, PT_BR)
            .replaceFirstChar { it.titlecase(PT_BR) }

    /**
     * month must be 1 to 12, because Month.of throws for any other value.
     */
    fun monthLong(month: Int): String =
        Month.of(month).getDisplayName(TextStyle.FULL_STANDALONE, PT_BR)
            .replaceFirstChar { it.titlecase(PT_BR) }

    fun monthShort(month: Int): String =
        Month.of(month).getDisplayName(TextStyle.SHORT_STANDALONE, PT_BR)
            .replace(".", "").replaceFirstChar { it.titlecase(PT_BR) }

    fun artDate(d: LocalDate): String = fullDate.format(d).uppercase(PT_BR)

    fun friendly(d: LocalDate): String =
        "${weekdayLong(d)}, ${d.dayOfMonth} de ${monthLong(d.monthValue).lowercase(PT_BR)}"

    fun dayMonth(d: LocalDate): String = "%02d/%02d".format(d.dayOfMonth, d.monthValue)

    fun brDate(d: LocalDate): String = "%02d/%02d/%04d".format(d.dayOfMonth, d.monthValue, d.year)

    // ---- Phone formatting ----------------------------------------------------

    /** Formats a phone number (BR DDD) into a parens-style display: (11) 9 0000-0000. */
    fun phone(p: String): String {
        // Only digits are kept, and a leading 55 is dropped only when more than 11 digits remain,
        // so an 11-digit number starting with 55 is kept whole.
        var v = p.filter { it.isDigit() }
        if (v.startsWith("55") && v.length > 11) v = v.substring(2)
        // Ten digits become area code plus a 4-4 split; eleven digits set the first local digit
        // apart, so 11900000000 becomes (11) 9 0000-0000; any other length returns the input
        // unchanged.
        return when (v.length) {
            10 -> "(${v.substring(0, 2)}) ${v.substring(2, 6)}-${v.substring(6)}"
            11 -> "(${v.substring(0, 2)}) ${v[2]} ${v.substring(3, 7)}-${v.substring(7)}"
            else -> p
        }
    }
}
