/*
 * Small working replacement of Google's Sheets CSV export, which data/MemberImport.fromSheetLink
 * downloads from https://docs.google.com/spreadsheets/d/ID/export?format=csv[&gid=N]. It holds
 * spreadsheets in memory ([sheets]: id -> tabs by gid, rows of cells, and whether "anyone with the
 * link" may read) and answers as the real export does: for a shared sheet a redirect (307) to a
 * *.googleusercontent.com download of the tab (the first one when gid is absent) as CSV, quoted
 * where needed; for a sheet not shared a redirect to Google's sign-in page (HTML); for an unknown
 * sheet or tab a 404 HTML page.
 * The app's URL stays: the stub is an HTTPS proxy on this machine's loopback (port 0 = any free
 * one) that the test sets as the JVM's https.proxyHost/https.proxyPort. It answers CONNECT, then
 * speaks TLS itself with the key and certificate (docs.google.com, accounts.google.com,
 * *.googleusercontent.com) that pom.xml makes with keytool; that file is also the test JVM's trust
 * store (javax.net.ssl.trustStore), where the stub finds it. Started by the tests ([start]).
 */
package stubs

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.FileInputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLEncoder
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

object SheetsExportStub {
    class Sheet(val shared: Boolean, val tabs: Map<Int, List<List<String>>>)

    val sheets = ConcurrentHashMap<String, Sheet>()
    private var port = 0

    /** Starts the proxy once and returns its port. */
    @Synchronized fun start(): Int {
        if (port != 0) return port
        val pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val store = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { store.load(it, pass) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, pass) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            while (true) server.accept().let { s -> thread(isDaemon = true) { s.use { serve(it, tls) } } }
        }
        port = server.localPort
        return port
    }

    private fun serve(socket: Socket, tls: SSLContext) {
        // "CONNECT host:443 HTTP/1.1": open the tunnel, then be that host
        val host = head(socket.getInputStream())[0].split(" ")[1].substringBefore(":")
        socket.getOutputStream().apply { write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); flush() }
        val ssl = tls.socketFactory.createSocket(socket, host, 443, true) as SSLSocket
        ssl.useClientMode = false
        val target = head(ssl.inputStream)[0].split(" ")[1]
        val (code, type, body) = answer(host, target.substringBefore("?"),
            target.substringAfter("?", "").split("&").associate { it.substringBefore("=") to it.substringAfter("=") })
        val bytes = body.toByteArray()
        val location = if (code == 307) "Location: $body\r\n" else ""
        ssl.outputStream.apply {
            write(("HTTP/1.1 $code ${if (code == 200) "OK" else "-"}\r\nContent-Type: $type\r\n$location" +
                "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n").toByteArray() + bytes)
            flush()
        }
        ssl.close()
    }

    /** (status, content type, body); a redirect's body is its Location. */
    private fun answer(host: String, path: String, q: Map<String, String>): Triple<Int, String, String> {
        val html = "text/html; charset=utf-8"
        val export = Regex("/spreadsheets/d/([\\w-]+)/export").matchEntire(path)
        val download = Regex("/export/([\\w-]+)").matchEntire(path)
        val id = (if (host == "docs.google.com") export else download.takeIf { host.endsWith(".googleusercontent.com") })
            ?.groupValues?.get(1)
        val sheet = id?.let { sheets[it] }
        val gid = q["gid"]?.toIntOrNull() ?: sheet?.tabs?.keys?.firstOrNull()
        val tab = sheet?.tabs?.get(gid)
        return when {
            host == "accounts.google.com" && path == "/ServiceLogin" ->
                Triple(200, html, "<!DOCTYPE html><html><body><h1>Fazer login</h1><p>Use sua Conta do Google</p></body></html>")
            tab == null || q["format"] != "csv" ->
                Triple(404, html, "<!DOCTYPE html><html><body><p>Não foi possível encontrar o arquivo.</p></body></html>")
            !sheet.shared -> Triple(307, html, "https://accounts.google.com/ServiceLogin?continue=" +
                URLEncoder.encode("https://docs.google.com$path?format=csv&gid=$gid", "UTF-8"))
            export != null -> Triple(307, html, "https://doc-0s-sheets.googleusercontent.com/export/$id?format=csv&gid=$gid")
            else -> Triple(200, "text/csv", tab.joinToString("\r\n") { row ->
                row.joinToString(",") { if (it.any { c -> c in ",\"\r\n" }) "\"${it.replace("\"", "\"\"")}\"" else it }
            })
        }
    }

    /** The request line and headers, read byte by byte so nothing after them is taken. */
    private fun head(input: InputStream): List<String> {
        val b = ByteArrayOutputStream()
        while (!b.toString(Charsets.ISO_8859_1).endsWith("\r\n\r\n"))
            b.write(input.read().also { if (it < 0) throw EOFException() })
        return b.toString(Charsets.ISO_8859_1).split("\r\n")
    }
}
