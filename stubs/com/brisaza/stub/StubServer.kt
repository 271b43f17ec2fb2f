// Stand-in for the operator's static config host and the document-verification server, which
// can't be reached here: a small HTTP server on 127.0.0.1 that serves the config and keeps the
// verification uploads in memory. Start it alone with its main (optional argument: the port).
package com.brisaza.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.LocalDate

object StubServer {
    class FilePart(val fileName: String, val bytes: ByteArray)
    class Upload(val user: String, val method: String, val token: String, val files: Map<String, FilePart>)

    private var server: HttpServer? = null
    private val received = mutableListOf<Upload>()
    val uploads: List<Upload> get() = synchronized(received) { received.toList() }

    /** Returns the base address "http://127.0.0.1:<port>/"; port 0 takes a free port. Started once. */
    @Synchronized
    fun start(port: Int = 0): String {
        val running = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/apps/operator/wrappers/casino/config/android/staticJsonSupplier.json") {
                val base = "http://127.0.0.1:${address.port}/"
                reply(it, 200, """{"staticJsonSupplier":{"DocVerification":{"Active":"true","BaseUrl":"$base"},""" +
                    """"TrackingService":{"Active":"false","BaseUrl":"$base"},"date":"${LocalDate.now()}"}}""")
            }
            createContext("/verification/upload") { upload(it) }
            this.start()
        }
        server = running
        return "http://127.0.0.1:${running.address.port}/"
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun upload(exchange: HttpExchange) {
        val texts = mutableMapOf<String, String>()
        val files = mutableMapOf<String, FilePart>()
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        if (!boundary.isNullOrEmpty()) {
            // ISO-8859-1 keeps one char per byte, so file bytes survive the split.
            val body = String(exchange.requestBody.readBytes(), Charsets.ISO_8859_1)
            for (part in body.split("--$boundary")) {
                val head = part.substringBefore("\r\n\r\n", "")
                val name = Regex("\\bname=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
                val bytes = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
                val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
                if (fileName != null) files[name] = FilePart(fileName, bytes) else texts[name] = String(bytes, Charsets.UTF_8)
            }
        }
        val method = texts["method"].orEmpty()
        val needed = if (method == "id" || method == "ine") listOf("front", "back") else listOf("front")
        val ok = texts["token"].orEmpty().isNotEmpty() && needed.all { it in files }
        if (ok) synchronized(received) {
            received.add(Upload(texts["user"].orEmpty(), method, texts["token"].orEmpty(), files))
        }
        reply(exchange, if (ok) 200 else 400, """{"success":$ok}""")
    }

    private fun reply(exchange: HttpExchange, code: Int, json: String) {
        val bytes = json.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        println(start(args.firstOrNull()?.toInt() ?: 0))
    }
}
