/*
 * Unit tests of MemberImport with no Android runtime. They cover parseDate's accepted and refused
 * forms, parseCsv's quoting, and how preview merges rows into an existing member list.
 */
package br.org.daltetra.app

import br.org.daltetra.app.data.Member
import br.org.daltetra.app.data.MemberImport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** MemberImport's rules under job 14: birth dates, CSV text, and how rows merge into the members. */
class MemberImportTest {
    @Test fun parseDateReadsEachForm() {
        // A time suffix is dropped, and dashes and dots separate parts like slashes. A missing
        // year gives 1900 and a bare number is a day count. An impossible day or plain text yields
        // null.
        mapOf("15/01/1990 10:00:00" to "1990-01-15", "2-3-85" to "1985-03-02", "15.01" to "1900-01-15",
            "1990-1-5" to "1990-01-05", "32874" to "1990-01-01", "31/02/1990" to null, "abc" to null)
            .forEach { (raw, date) -> assertEquals(raw, date, MemberImport.parseDate(raw)?.toString()) }
    }

    @Test fun parseCsvKeepsQuotedCellsWholeAndDropsBlankRows() {
        // Quotes keep the semicolon and CRLF inside one cell, and doubled quotes become one. The
        // all-blank ';' row is dropped, but a trailing empty cell is kept.
        assertEquals(listOf(listOf("Nome", "Obs"), listOf("Ana", "diz \"oi\"; tchau\r\nfim"), listOf("Bia", "")),
            MemberImport.parseCsv("Nome;Obs\r\nAna;\"diz \"\"oi\"\"; tchau\r\nfim\"\r\n;\r\nBia;"))
    }

    @Test fun previewMergesRepeatedRowsAndNeedsNameAndBirthColumns() {
        val ana = Member("m1", "Ana Beatriz Souza", "1990-01-15", "81991234567", "Várzea", "Professora", listOf("Coral"))
        // Rows match by name regardless of case, and the Bairro column wins over the address.
        // Departments merge case-insensitively, keeping the first spelling, and the existing
        // member gains only the new department.
        val p = MemberImport.preview(listOf("Nome|Nascimento|Endereço|Bairro|Departamento",
            "Maria de Lourdes|1/1/70|Rua A, 10, Várzea, Recife - PE|Iputinga|Coral",
            "MARIA DE LOURDES|01/01/1970|||coral; Conjunto",
            "Ana Beatriz Souza|15/01/1990|||CORAL",
            "ana beatriz souza|15/01/1990|||Grupo Jovem").map { it.split("|") }, listOf(ana))
        assertEquals(listOf(Member("", "Maria de Lourdes", "1970-01-01", "", "Iputinga", "", listOf("Coral", "Conjunto"))),
            p.added.map { it.copy(id = "") })
        assertEquals(listOf(ana.copy(departments = listOf("Coral", "Grupo Jovem"))), p.updated)
        assertEquals(0, p.unchanged)
        // A header with no birth column throws ImportError.
        assertThrows(MemberImport.ImportError::class.java) {
            MemberImport.preview(listOf(listOf("Nome", "Telefone"), listOf("Ana", "1")), emptyList())
        }
    }
}
