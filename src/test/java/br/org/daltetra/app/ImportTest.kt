/*
 * Drives the member import screen end to end under Robolectric. Each test opens Profile, feeds the
 * importer either a spreadsheet link or a picked document, checks the preview counts, then checks
 * the members saved in Repo. Link reads go over HTTPS to a local SheetsExportStub, reached through
 * the JVM proxy properties. Picked files come from the nested Docs provider, which serves bytes
 * the test first writes to the app's cache folder. AppRule wraps the compose rule, so it is set up
 * before it and torn down after it.
 */
package br.org.daltetra.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import br.org.daltetra.app.data.Member
import br.org.daltetra.app.data.Repo
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.SheetsExportStub

/** Job 14: Profile › "Importar membros" reads a Google Sheets link (stubs/SheetsExportStub) or a picked file. */
@RunWith(RobolectricTestRunner::class)
class ImportTest {
    private val app = AppRule()
    private val compose = createEmptyComposeRule()
    /**
     * app is the outer rule, so it is applied before the empty compose rule and finishes after it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    /**
     * Scrolls the node into view first, so a button below the visible part of the screen can still
     * be clicked.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Launches the activity, taps the Profile tab and then the import entry. It returns the
     * scenario from launch, which the file test needs for onActivity.
     */
    private fun openImport() = app.launch().also {
        compose.onNodeWithText("Perfil").performClick()
        tap("Importar membros")
    }

    /**
     * Polls for up to 10 s until some node contains the text as a substring. When the text never
     * appears, it fails by timeout, not by an assertion.
     */
    private fun shows(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Waits for the preview heading, asserts that each expected count line exists as a whole text,
     * then confirms the import.
     */
    private fun import(vararg counts: String) {
        shows("O que vai mudar")
        counts.forEach { compose.onNodeWithText(it).assertExists() }
        tap("Importar para a comunidade")
    }

    @Test fun aSheetLinkPreviewsAndImportsAndAPrivateSheetIsRefused() {
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", "${SheetsExportStub.start()}")
        // Cells are split on |, so empty fields between bars become empty strings. For example,
        // the last row has a name but no birth date and is expected among the ignored lines.
        val rows = listOf("Carimbo de data/hora|Nome completo|Data de nascimento|Telefone (WhatsApp)|Endereço|Profissão|Departamentos",
            "17/03/2024 10:00:00|JOSÉ DA SILVA NETO|05/07/1988|(81) 98888-1234|Rua das Flores, 120, Várzea, Recife - PE|Pedreiro|Coral, Conjunto",
            "17/03/2024 10:05:00|ana beatriz souza|15/01/1990||||Grupo Jovem",
            "17/03/2024 10:09:00|Samuel Ferreira|17/12/1964|81 98877-6655|||Não",
            "17/03/2024 10:12:00|Fulano||||").map { it.split("|") }
        // Tab 0 holds a one-cell decoy and tab 7 holds the rows. The link ends in gid=7, so the
        // importer must read the tab named by gid, not the first one. The private copy is
        // registered with false and is expected to be refused.
        SheetsExportStub.sheets["1sHaReDsHeEtOfTheMembers"] = SheetsExportStub.Sheet(true, mapOf(0 to listOf(listOf("Resumo")), 7 to rows))
        SheetsExportStub.sheets["1pRiVaTeSheetOfTheMembers"] = SheetsExportStub.Sheet(false, mapOf(7 to rows))
        openImport()
        // Replaces the text in the only editable field with an edit link for the id, then asks for
        // it to be read.
        fun read(id: String) {
            compose.onNode(hasSetTextAction()).performTextReplacement("https://docs.google.com/spreadsheets/d/$id/edit#gid=7")
            tap("Ler a planilha")
        }
        // The refused sheet is tried first in the same field, so the refusal must not block a
        // second read.
        read("1pRiVaTeSheetOfTheMembers")
        shows("A planilha não está aberta para o app")
        read("1sHaReDsHeEtOfTheMembers")
        import("1 novos membros", "1 cadastros completados ou atualizados", "1 já estavam iguais",
            "1 linhas ignoradas (sem nome ou sem data de nascimento válida)")
        // The done message repeats the added and updated counts from the preview.
        compose.onNodeWithText("Pronto! 1 adicionados e 1 atualizados.").assertExists()
        // The upper-case row is saved in title case with the lowercase particle kept. Its birth
        // date becomes ISO, its phone is reduced to digits, its neighbourhood comes from the third
        // comma part of the address, and it gets both listed departments. The id is blanked
        // because it is generated.
        assertEquals(Member("", "José da Silva Neto", "1988-07-05", "81988881234", "Várzea", "Pedreiro", listOf("Coral", "Conjunto")),
            Repo.members.value.single { it.name.startsWith("José") }.copy(id = ""))
        // The lower-case row matched m1, whose department list ends up holding the imported
        // department alongside the ones asserted with it.
        assertEquals(listOf("Coral", "EBD - Escola Bíblica Dominical", "Grupo Jovem"), Repo.member("m1")!!.departments)
    }

    @Test fun csvAndXlsxFilesImportAndAnXlsFileIsRefused() {
        Robolectric.setupContentProvider(Docs::class.java, "docs")
        val scenario = openImport()
        // Writes the bytes to the cache file that Docs will serve and taps the picker button. It
        // checks that an ACTION_OPEN_DOCUMENT request was started, then answers it with RESULT_OK
        // and the matching content URI.
        fun pick(name: String, bytes: ByteArray) {
            File(app.app.cacheDir, name).writeBytes(bytes)
            tap("Escolher arquivo CSV ou Excel")
            scenario.onActivity { a ->
                val request = shadowOf(a).nextStartedActivityForResult
                assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
                shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/$name")))
            }
        }
        // The CSV is ISO-8859-1 bytes with semicolons and CRLF line ends. Both the two-digit year
        // and the day-first 1/2/1970 are expected to parse, the latter as 1 February.
        pick("membros.csv", "Nome;Data de Nascimento;Bairro\r\nJOÃO CARLOS DA SILVA;02/03/85;Várzea\r\nLúcia Araújo;1/2/1970;Iputinga\r\n"
            .toByteArray(Charsets.ISO_8859_1))
        import("1 novos membros", "1 cadastros completados ou atualizados")
        // The upper-case row is expected to update the existing m2, whose neighbourhood then
        // becomes the CSV's Bairro value.
        assertEquals("Várzea", Repo.member("m2")!!.neighborhood)
        assertEquals("1970-02-01", Repo.members.value.single { it.name == "Lúcia Araújo" }.birth)

        // Builds a minimal xlsx in memory. Its shared string table has a third entry split into
        // two rich-text runs that must be joined. Its one sheet has cells that point at those
        // strings by index. Column C is absent and D uses an inline string, so columns must be
        // placed by their cell reference, not by position.
        val xlsx = ByteArrayOutputStream().also { ZipOutputStream(it).use { z ->
            z.putNextEntry(ZipEntry("xl/sharedStrings.xml"))
            z.write("<sst><si><t>Nome</t></si><si><t>Nascimento</t></si><si><r><t>Débora </t></r><r><t>Lins</t></r></si></sst>".toByteArray())
            z.putNextEntry(ZipEntry("xl/worksheets/sheet1.xml"))
            z.write(("<worksheet><sheetData><row r=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"B1\" t=\"s\"><v>1</v></c>" +
                "<c r=\"D1\" t=\"inlineStr\"><is><t>Departamento</t></is></c></row><row r=\"2\"><c r=\"A2\" t=\"s\"><v>2</v></c>" +
                "<c r=\"B2\"><v>27492</v></c><c r=\"D2\" t=\"inlineStr\"><is><t>Coral</t></is></c></row></sheetData></worksheet>").toByteArray())
        } }.toByteArray()
        pick("membros.xlsx", xlsx)
        import("1 novos membros")
        // The B2 value 27492 has no type, so it is read as a day count and must yield 1975-04-08.
        // D2 becomes the only department.
        assertEquals(Member("", "Débora Lins", "1975-04-08", departments = listOf("Coral")),
            Repo.members.value.single { it.name == "Débora Lins" }.copy(id = ""))

        // These six bytes, under a .xls name, are expected to be refused with the message below
        // rather than imported.
        pick("membros.xls", byteArrayOf(0xD0.toByte(), 0xCF.toByte(), 0x11, 0xE0.toByte(), 0xA1.toByte(), 0xB1.toByte()))
        shows("Arquivo .xls antigo não é aceito. Salve como .xlsx ou .csv e tente de novo.")
    }

    /** The host's documents: content://docs/NAME is NAME in the cache folder, with its display name. */
    class Docs : ContentProvider() {
        override fun onCreate() = true
        /**
         * Answers any query with one row whose display name is the URI's last segment, so the
         * importer sees the picked file's name.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        /**
         * Opens the cache file named by the last segment, read-only; the mode argument is ignored.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
        /**
         * The remaining members return null or 0, so the provider reports no MIME type and accepts
         * no writes.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }
}
