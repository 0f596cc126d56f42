/*
 * Turns spreadsheet rows into a preview of changes to the member list. Rows come from either a
 * downloaded CSV export of a Google Sheets link or a local .xlsx/.csv file, and every reader
 * returns the same shape: a list of rows of cell strings with blank rows dropped. preview then
 * reads the first row as a header, finds columns by normalized keywords, cleans each later row and
 * merges it into the current members by normalized name. Every user-facing failure is raised as
 * ImportError carrying a Portuguese message ready to show.
 */
package br.org.daltetra.app.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import org.xmlpull.v1.XmlPullParserException

/**
 * Turns a member spreadsheet into the member list, from a file or from a shared Google Sheets
 * link. The Google Sheets path needs no login: it downloads the public CSV export. [preview]
 * shows how the rows merge into the current members, matching people by name.
 */
object MemberImport {

    /**
     * Its message is meant for the user; fromSheetLink lets it pass through unchanged while
     * wrapping every other exception in a generic one.
     */
    class ImportError(message: String) : Exception(message)

    /**
     * added holds new members, updated holds changed existing ones (one entry per id), unchanged
     * counts existing members that rows matched without changing, and skipped counts rows lacking
     * a name or a readable birth date.
     */
    data class Preview(
        val added: List<Member>,
        val updated: List<Member>,
        val unchanged: Int,
        val skipped: Int,
    ) {
        /**
         * Skipped or unchanged rows do not count, so a sheet whose rows all fail still gives an
         * empty preview.
         */
        val isEmpty get() = added.isEmpty() && updated.isEmpty()
    }

    // ---------- Google Sheets: download the public CSV export ----------

    fun fromSheetLink(link: String): List<List<String>> {
        // The id comes from the /spreadsheets/d/ path; otherwise the whole trimmed input is
        // accepted as a bare id if it is at least 20 id characters long.
        val id = Regex("/spreadsheets/d/([a-zA-Z0-9_-]+)").find(link)?.groupValues?.get(1)
            ?: link.trim().takeIf { it.matches(Regex("[a-zA-Z0-9_-]{20,}")) }
            ?: throw ImportError("Esse link não parece ser de uma planilha do Google.")
        // gid selects a tab; without it the export request carries no gid.
        val gid = Regex("[#&?]gid=(\\d+)").find(link)?.groupValues?.get(1)
        val url = "https://docs.google.com/spreadsheets/d/$id/export?format=csv" +
            (gid?.let { "&gid=$it" } ?: "")

        val body: String
        try {
            // Follow redirects by hand, at most 5 hops.
            var conn = (URL(url).openConnection() as HttpURLConnection)
            var redirects = 0
            while (true) {
                conn.connectTimeout = 15000
                conn.readTimeout = 20000
                conn.instanceFollowRedirects = true
                // Reading responseCode is what sends the request, so the timeouts above must be
                // set first.
                val code = conn.responseCode
                // Once 5 hops are used, a further 3xx falls through to the check below and is
                // reported as not shared.
                if (code in 300..399 && redirects < 5) {
                    val loc = conn.getHeaderField("Location") ?: break
                    conn.disconnect()
                    // The Location value is resolved against the current connection's URL, so
                    // relative redirects work.
                    conn = (URL(conn.url, loc).openConnection()) as HttpURLConnection
                    redirects++
                    continue
                }
                if (code != 200) throw ImportError(notShared())
                break
            }
            val type = conn.contentType ?: ""
            body = conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
            // An HTML reply instead of CSV is treated as a sheet that is not shared.
            if (type.contains("html") || body.trimStart().startsWith("<")) {
                throw ImportError(notShared())
            }
        } catch (e: ImportError) {
            throw e
        } catch (e: Exception) {
            throw ImportError("Não consegui baixar a planilha. Confira a internet e tente de novo.")
        }
        return parseCsv(body)
    }

    private fun notShared(): String =
        "A planilha não está aberta para o app. No Google Planilhas, toque em Compartilhar › " +
        "Acesso geral › \"Qualquer pessoa com o link\" (Leitor) e tente de novo."

    // ---------- Local file: .xlsx or .csv ----------

    fun fromFile(context: android.content.Context, uri: android.net.Uri): List<List<String>> {
        val resolver = context.contentResolver
        // The display name is used only for its extension; a failed or empty query gives "", which
        // leaves the choice to the byte check and the CSV fallback.
        val name = (runCatching { resolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null } }.getOrNull() ?: "").lowercase()
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw ImportError("Não consegui abrir o arquivo.")
        // Content is checked before the name, so a zip-shaped file goes to the .xlsx reader
        // whatever it is called.
        val isZip = bytes.size > 4 && bytes[0].toInt() == 0x50 && bytes[1].toInt() == 0x4B
        return when {
            isZip || name.endsWith(".xlsx") -> parseXlsx(bytes.inputStream())
            name.endsWith(".xls") -> throw ImportError(
                "Arquivo .xls antigo não é aceito. Salve como .xlsx ou .csv e tente de novo.")
            else -> parseCsv(decode(bytes))
        }
    }

    /** Spreadsheet exports are decoded as UTF-8 first; if that yields replacement characters, fall back to Latin-1. */
    private fun decode(bytes: ByteArray): String {
        val utf8 = String(bytes, Charsets.UTF_8)
        // The byte order mark is removed only on the UTF-8 path.
        if (utf8.contains('\uFFFD')) return String(bytes, Charsets.ISO_8859_1)
        return utf8.removePrefix("\uFEFF")
    }

    /** Minimal CSV parser (comma or semicolon delimited, quoted fields) that drops blank rows. */
    fun parseCsv(text: String): List<List<String>> {
        val first = text.lineSequence().firstOrNull().orEmpty()
        // The delimiter comes from the first line alone: "Nome;Nascimento;Fone" has 2 semicolons
        // and no commas, so ';' is used; a tie picks ','.
        val sep = if (first.count { it == ';' } > first.count { it == ',' }) ';' else ','
        val rows = mutableListOf<List<String>>()
        var row = mutableListOf<String>()
        val cell = StringBuilder()
        var quoted = false
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                quoted -> when {
                    // Inside quotes, a doubled quote becomes one literal quote and the index skips
                    // the second one; newlines and delimiters are kept as text.
                    c == '"' && i + 1 < text.length && text[i + 1] == '"' -> { cell.append('"'); i++ }
                    c == '"' -> quoted = false
                    else -> cell.append(c)
                }
                // A quote opens quoting anywhere outside quotes, not only at the start of a cell.
                c == '"' -> quoted = true
                c == sep -> { row.add(cell.toString()); cell.clear() }
                c == '\r' -> Unit
                c == '\n' -> { row.add(cell.toString()); cell.clear(); rows.add(row); row = mutableListOf() }
                else -> cell.append(c)
            }
            i++
        }
        // Flushes a last row that has no trailing newline.
        if (cell.isNotEmpty() || row.isNotEmpty()) { row.add(cell.toString()); rows.add(row) }
        return rows.filter { r -> r.any { it.isNotBlank() } }
    }

    /** Minimal .xlsx reader: sharedStrings + the first worksheet, simple inline/typed cells. */
    @Throws(ImportError::class, IOException::class, XmlPullParserException::class)
    fun parseXlsx(input: java.io.InputStream): List<List<String>> {
        var sharedXml: ByteArray? = null
        var sheetXml: ByteArray? = null
        var sheetPath = ""
        java.util.zip.ZipInputStream(input).use { zin ->
            while (true) {
                val entry = zin.nextEntry ?: break
                val n = entry.name
                if (n == "xl/sharedStrings.xml") sharedXml = zin.readBytes()
                else if (n.startsWith("xl/worksheets/sheet") && n.endsWith(".xml")) {
                    // Names are compared as strings, so the smallest worksheet path wins whatever
                    // order the zip entries come in.
                    if (sheetXml == null || n < sheetPath) { sheetXml = zin.readBytes(); sheetPath = n }
                }
            }
        }
        // shared strings table
        val shared = mutableListOf<String>()
        // Each si entry becomes one string, the text of all its t parts joined, and its position
        // in the list is the index that cells with type s refer to.
        sharedXml?.let { bytes ->
            val p = android.util.Xml.newPullParser()
            p.setInput(bytes.inputStream(), "UTF-8")
            var inT = false
            var cur = StringBuilder()
            while (p.next() != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
                when (p.eventType) {
                    org.xmlpull.v1.XmlPullParser.START_TAG -> when (p.name) {
                        "si" -> cur = StringBuilder()
                        "t" -> inT = true
                    }
                    org.xmlpull.v1.XmlPullParser.TEXT -> if (inT) cur.append(p.text)
                    org.xmlpull.v1.XmlPullParser.END_TAG -> when (p.name) {
                        "t" -> inT = false
                        "si" -> shared.add(cur.toString())
                    }
                }
            }
        }
        val sheet = sheetXml ?: throw ImportError("Não encontrei nenhuma aba nesse arquivo.")
        val rows = mutableListOf<List<String>>()
        val p = android.util.Xml.newPullParser()
        p.setInput(sheet.inputStream(), "UTF-8")
        var row = sortedMapOf<Int, String>()
        var col = 0
        var cellType = ""
        var value = StringBuilder()
        var inV = false
        while (p.next() != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
            when (p.eventType) {
                org.xmlpull.v1.XmlPullParser.START_TAG -> when (p.name) {
                    "row" -> row = sortedMapOf()
                    "c" -> {
                        val r = p.getAttributeValue(null, "r") ?: ""
                        // Without a usable r reference, the cell takes the column after the
                        // highest one already in this row, or 0 for the first.
                        col = colIndex(r).let { if (it >= 0) it else (row.keys.maxOrNull() ?: -1) + 1 }
                        cellType = p.getAttributeValue(null, "t") ?: ""
                        value = StringBuilder()
                    }
                    "v", "t" -> inV = true
                }
                org.xmlpull.v1.XmlPullParser.TEXT -> if (inV) value.append(p.text)
                org.xmlpull.v1.XmlPullParser.END_TAG -> when (p.name) {
                    "v", "t" -> inV = false
                    "c" -> row[col] = if (cellType == "s")
                        // A non-numeric or out-of-range shared index gives an empty cell instead
                        // of an error.
                        value.toString().toIntOrNull()?.let { shared.getOrNull(it) } ?: ""
                    else value.toString()
                    "row" -> if (row.isNotEmpty()) rows.add((0..row.keys.max()).map { row[it] ?: "" })
                }
            }
        }
        return rows.filter { r -> r.any { it.isNotBlank() } }
    }

    /** "A1" -> 0, "B1" -> 1, "AA1" -> 26. */
    private fun colIndex(ref: String): Int {
        var n = 0
        var any = false
        for (ch in ref) {
            if (!ch.isLetter()) break
            // Letters are read as base 26 with A as 1: "AA1" gives 1, then 1*26+1 = 27, and
            // subtracting 1 gives 26.
            n = n * 26 + (ch.uppercaseChar() - 'A' + 1)
            any = true
        }
        // -1 means the reference had no leading letters.
        return if (any) n - 1 else -1
    }

    // ---------- cleaning & dedup ----------

    fun norm(s: String): String =
        java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "").lowercase()
            .replace(Regex("[^a-z0-9 ]"), " ").replace(Regex("\\s+"), " ").trim()

    /** Accepts dd/mm[/yy or /yyyy] (with / . or -), yyyy-mm-dd, or an Excel serial number. */
    fun parseDate(raw: String): LocalDate? {
        // Only the text before the first space is kept, so a trailing time is ignored.
        val t = raw.trim().substringBefore(" ")
        if (t.isEmpty()) return null
        Regex("^(\\d{4})-(\\d{1,2})-(\\d{1,2})").find(t)?.let { m ->
            val (y, mo, d) = m.destructured
            return runCatching { LocalDate.of(y.toInt(), mo.toInt(), d.toInt()) }.getOrNull()
        }
        Regex("^(\\d{1,2})[/.-](\\d{1,2})(?:[/.-](\\d{2,4}))?").find(t)?.let { m ->
            val day = m.groupValues[1].toInt(); val mo = m.groupValues[2].toInt()
            // A day and month with no year get year 1900.
            var y = m.groupValues[3].toIntOrNull() ?: 1900
            // Two-digit years at or below the current year's last two digits go to the 2000s,
            // others to the 1900s: with those digits at 30, "25" gives 2025 and "45" gives 1945.
            if (m.groupValues[3].length == 2) y += if (y <= LocalDate.now().year % 100) 2000 else 1900
            return runCatching { LocalDate.of(y, mo, day) }.getOrNull()
        }
        t.toDoubleOrNull()?.let { serial ->
            if (serial in 1.0..80000.0) return LocalDate.of(1899, 12, 30).plusDays(serial.toLong())
        }
        return null
    }

    private fun neighborhoodFrom(address: String): String {
        // Parts with any digit, such as house numbers and postal codes, are removed: "Rua das
        // Flores, 120, Boa Vista, Recife - PE" leaves four parts, and the third from last is "Boa
        // Vista".
        val parts = address.split(",", " - ").map { it.trim() }.filter { it.isNotBlank() && it.none(Char::isDigit) }
        return if (parts.size >= 3) parts[parts.size - 3].takeIf { norm(it) !in setOf("recife", "pe") } ?: "" else ""
    }

    private fun clean(s: String) = s.trim().replace(Regex("\\s+"), " ")

    /**
     * Words in Member.SMALL_WORDS stay lowercase; every other word has only its first character
     * title-cased.
     */
    private fun titleCase(s: String): String {
        val words = clean(s).lowercase(PT_BR).split(" ")
        return words.joinToString(" ") { w ->
            if (w in Member.SMALL_WORDS) w
            else if (w.isEmpty()) w else w[0].titlecase(PT_BR) + w.substring(1)
        }
    }

    fun preview(rows: List<List<String>>, current: List<Member>): Preview {
        if (rows.size < 2) throw ImportError("A planilha está vazia ou só tem o cabeçalho.")
        val header = rows[0].map { norm(it) }
        // Returns the first header containing any key; a header also containing avoid is passed
        // over, so "endereco bairro" is not taken as the neighborhood column.
        fun col(vararg keys: String, avoid: String? = null) =
            header.indexOfFirst { h -> keys.any { h.contains(it) } && (avoid == null || !h.contains(avoid)) }
        val iName = col("nome"); val iNasc = col("nascimento", "aniversario", "nasc")
        val iTel = col("telefone", "celular", "whatsapp", "fone")
        val iBairro = col("bairro", avoid = "endereco"); val iEndereco = col("endereco")
        val iProf = col("profissao", "ocupacao"); val iDepto = col("departamento", "orgao", "ministerio")
        if (iName < 0 || iNasc < 0)
            throw ImportError("Não achei as colunas de nome e de data de nascimento. " +
                "O cabeçalho precisa ter \"Nome\" e \"Data de Nascimento\".")

        // Seeded with current members and updated as rows are processed, so a later row with the
        // same normalized name merges into the earlier result.
        val byName = current.associateBy { norm(it.name) }.toMutableMap()
        val added = mutableListOf<Member>(); val updated = mutableMapOf<String, Member>()
        val same = mutableSetOf<String>(); var skipped = 0

        // Short rows and missing columns (index -1) read as "".
        fun cellAt(r: List<String>, i: Int) =
            if (i in r.indices) r[i].trim().replace(Regex("\\s+"), " ") else ""

        for (r in rows.drop(1)) {
            val name = cellAt(r, iName); val birth = parseDate(cellAt(r, iNasc))
            if (name.isBlank() || birth == null) { skipped++; continue }
            // Only digits and '+' are kept.
            val phone = cellAt(r, iTel).filter { it.isDigit() || it == '+' }
            val bairro = cellAt(r, iBairro).ifBlank { if (iEndereco >= 0) neighborhoodFrom(cellAt(r, iEndereco)) else "" }
            val job = cellAt(r, iProf)
            val depts = cellAt(r, iDepto).split(",", ";").map { it.trim() }
                .filter { it.isNotBlank() && norm(it) !in setOf("nao", "nenhum", "nenhuma", "n a") }
            val key = norm(name); val existing = byName[key]
            if (existing == null) {
                // Mixed-case names are kept as typed; all-caps or all-lowercase ones go through
                // titleCase, so "MARIA SILVA" becomes "Maria Silva".
                val pretty = if (name != name.uppercase() && name != name.lowercase()) name else titleCase(name)
                val m = Member(Repo.newMemberId(), pretty, birth.toString(), phone,
                    bairro, job, depts)
                added.add(m); byName[key] = m
            } else {
                // Birth date always takes the row's value; blank cells keep the old phone,
                // neighborhood and occupation, and departments are joined without duplicates after
                // normalization.
                val merged = existing.copy(
                    birth = birth.toString(),
                    phone = phone.ifBlank { existing.phone },
                    neighborhood = bairro.ifBlank { existing.neighborhood },
                    occupation = job.ifBlank { existing.occupation },
                    departments = (existing.departments + depts).distinctBy { norm(it) },
                )
                if (merged != existing) {
                    byName[key] = merged
                    // A member added earlier in this import is patched in place.
                    val pending = added.indexOfFirst { it.id == existing.id }
                    // Existing members are keyed by id, so several rows for one person leave one
                    // entry holding the last merged state.
                    if (pending >= 0) added[pending] = merged else updated[existing.id] = merged
                } else if (!updated.containsKey(existing.id) && added.none { it.id == existing.id }) {
                    // Counted once per member, and not if a later row updates it.
                    same += existing.id
                }
            }
        }
        // Members that one row left unchanged but another row updated are subtracted, so they
        // appear only as updated.
        return Preview(added, updated.values.toList(), (same - updated.keys).size, skipped)
    }
}
