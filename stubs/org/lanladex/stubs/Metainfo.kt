/*
 * Stands in for the torrent engine's metainfo parser (inside the native library lanladex_android):
 * reads a bencoded .torrent (BEP 3: a RuTracker download, the media API's public torrent, an
 * archive.org file) into its info hash (SHA-1 of the bencoded info dictionary, lowercase hex), its
 * files in the torrent's order (single-file: the name; multi-file: name/path) and its piece length.
 * A small bencode reader does the decoding: integers, byte strings, lists and dictionaries.
 */
package org.lanladex.stubs

import java.io.IOException
import java.security.MessageDigest

class Metainfo(val hash: String, val files: List<Pair<String, Long>>, val pieceLength: Long) {
    companion object {
        /** Throws IOException when [bytes] are not a bencoded dictionary with a valid info dictionary. */
        fun parse(bytes: ByteArray): Metainfo {
            val reader = Bencode(bytes)
            val root = reader.value() as? Map<*, *> ?: throw IOException("metainfo is not a dictionary")
            if (reader.at != bytes.size) throw IOException("data after the metainfo")
            val info = root["info"] as? Map<*, *> ?: throw IOException("metainfo has no info dictionary")
            val span = reader.infoSpan ?: throw IOException("metainfo has no info dictionary")
            val hash = MessageDigest.getInstance("SHA-1").digest(bytes.copyOfRange(span.first, span.last + 1))
                .joinToString("") { "%02x".format(it) }
            val name = info.text("name") ?: throw IOException("info has no name")
            val list = info["files"] as? List<*>
            val files = if (list == null) {
                listOf(name to (info["length"] as? Long ?: throw IOException("info has no length")))
            } else list.map { entry ->
                val file = entry as? Map<*, *> ?: throw IOException("a file is not a dictionary")
                val parts = (file["path"] as? List<*>)?.map { (it as? ByteArray)?.decodeToString() ?: throw IOException("bad path") }
                if (parts.isNullOrEmpty()) throw IOException("a file has no path")
                (listOf(name) + parts).joinToString("/") to (file["length"] as? Long ?: throw IOException("a file has no length"))
            }
            return Metainfo(hash, files, info["piece length"] as? Long ?: throw IOException("info has no piece length"))
        }

        private fun Map<*, *>.text(key: String) = (this[key] as? ByteArray)?.decodeToString()
    }
}

/** Bencode values: Long, ByteArray, List<Any>, Map<String, Any> (keys read as UTF-8). */
private class Bencode(private val data: ByteArray) {
    var at = 0
        private set
    /** Where the top-level dictionary's "info" value lies (first..last byte), once read. */
    var infoSpan: IntRange? = null
        private set
    private var depth = 0

    fun value(): Any = when (val c = peek()) {
        'i' -> { at++; number('e') }
        'l' -> { at++; depth++; buildList { while (peek() != 'e') add(value()) }.also { at++; depth-- } }
        'd' -> { at++; depth++; dictionary().also { at++; depth-- } }
        in '0'..'9' -> bytes()
        else -> throw IOException("bencode: unexpected '$c' at $at")
    }

    private fun dictionary(): Map<String, Any> {
        val map = LinkedHashMap<String, Any>()
        val top = depth == 1
        while (peek() != 'e') {
            val key = bytes().decodeToString()
            val start = at
            map[key] = value()
            if (top && key == "info") infoSpan = start until at
        }
        return map
    }

    private fun bytes(): ByteArray {
        val length = number(':')
        if (length < 0 || at + length > data.size) throw IOException("bencode: bad string length at $at")
        return data.copyOfRange(at, at + length.toInt()).also { at += length.toInt() }
    }

    private fun number(end: Char): Long {
        val start = at
        while (peek() != end) at++
        val text = String(data, start, at - start, Charsets.US_ASCII)
        at++
        return text.toLongOrNull() ?: throw IOException("bencode: bad number '$text' at $start")
    }

    private fun peek(): Char {
        if (at >= data.size) throw IOException("bencode: data ends at $at")
        return data[at].toInt().toChar()
    }
}
