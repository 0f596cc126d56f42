/*
 * Holds one event with its date and time kept as text, and parses them again on each access into
 * java.time values.
 */
package br.org.daltetra.app.data

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

data class ChurchEvent(
    val id: String,
    val title: String,
    /** yyyy-MM-dd */
    val date: String,
    /** HH:mm */
    val time: String,
    val place: String,
    val description: String,
    val includeInNotices: Boolean,
    val createdBy: String
) {
    val localDate: LocalDate? get() = try { LocalDate.parse(date) } catch (e: Throwable) { null }
    val localTime: LocalTime? get() = try { LocalTime.parse(time) } catch (e: Throwable) { null }
    /**
     * Unparseable parts fall back to LocalDate.MIN and midnight, so such events sort before every
     * valid one.
     */
    val dateTime: LocalDateTime get() = LocalDateTime.of(localDate ?: LocalDate.MIN, localTime ?: LocalTime.MIDNIGHT)
}
