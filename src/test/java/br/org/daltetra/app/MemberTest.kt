/*
 * Checks Member.ageOn for a 29 February birth in both common and leap years.
 */
package br.org.daltetra.app

import br.org.daltetra.app.data.Member
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class MemberTest {
    @Test fun aLeapDayBirthTurnsAYearOlderOn28FebruaryOfOtherYears() {
        val m = Member("x", "Ana", "2000-02-29")
        assertEquals(24, m.ageOn(LocalDate.of(2025, 2, 27)))
        assertEquals(25, m.ageOn(LocalDate.of(2025, 2, 28)))
        // In a leap year the birthday is 29 February itself, so 28 February is still a year short.
        assertEquals(27, m.ageOn(LocalDate.of(2028, 2, 28)))
        assertEquals(28, m.ageOn(LocalDate.of(2028, 2, 29)))
    }
}
