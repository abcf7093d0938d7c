/*
 * Stands in for the torrent engine's local stream endpoint (inside the native library
 * lanladex_android): a plain HTTP server on 127.0.0.1 at a free port that serves
 * /<hash>/<index> from the file [piece] gives (the engine's cache), with byte ranges, for the app's
 * media3 DataSources. A path whose torrent is not the open session's answers 404.
 */
package org.lanladex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors

class StreamServer(private val piece: (hash: String, index: Int) -> File?) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 16)
    val port: Int get() = server.address.port

    init {
        server.executor = Executors.newCachedThreadPool { task -> Thread(task, "lanladex-stream").apply { isDaemon = true } }
        server.createContext("/") { exchange -> exchange.use { serve(it) } }
        server.start()
    }

    private fun serve(exchange: HttpExchange) {
        val parts = exchange.requestURI.path.split('/').filter { it.isNotEmpty() }
        val file = parts.takeIf { it.size == 2 }?.let { (hash, index) -> index.toIntOrNull()?.let { piece(hash, it) } }
        if (file == null || exchange.requestMethod !in setOf("GET", "HEAD")) {
            exchange.sendResponseHeaders(if (file == null) 404 else 405, -1)
            return
        }
        val size = file.length()
        // "bytes=first-" or "bytes=first-last"; anything else is the whole file.
        val range = exchange.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) }
        val first = range?.groupValues?.get(1)?.toLong() ?: 0L
        val last = range?.groupValues?.get(2)?.toLongOrNull()?.coerceAtMost(size - 1) ?: (size - 1)
        exchange.responseHeaders.add("Content-Type", "video/mp4")
        exchange.responseHeaders.add("Accept-Ranges", "bytes")
        if (first >= size || last < first) {
            exchange.responseHeaders.add("Content-Range", "bytes */$size")
            exchange.sendResponseHeaders(416, -1)
            return
        }
        val length = last - first + 1
        if (range != null) exchange.responseHeaders.add("Content-Range", "bytes $first-$last/$size")
        val head = exchange.requestMethod == "HEAD"
        exchange.sendResponseHeaders(if (range != null) 206 else 200, if (head) -1 else length)
        if (head) return
        RandomAccessFile(file, "r").use { data ->
            data.seek(first)
            val buffer = ByteArray(16 * 1024)
            var left = length
            while (left > 0) {
                val read = data.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                if (read < 0) break
                exchange.responseBody.write(buffer, 0, read)
                left -= read
            }
        }
    }
}
