/*
 * Stands in for the torrent engine's metainfo parser (inside the native library lanladex_android):
 * reads a bencoded .torrent (BEP 3: a RuTracker download, the media API's public torrent, an
 * archive.org file) into its info hash (SHA-1 of the bencoded info dictionary, lowercase hex), its
 * files in the torrent's order (single-file: the name; multi-file: name/path) and its piece length.
 * A small bencode reader does the decoding: integers, byte strings, lists and dictionaries; bencode()
 * writes them. Also the public torrents of the stand-in data (release(): the metainfo of the
 * catalogue's release rows with one info hash), which the media API serves and the engine's swarm has.
 */
package org.lanladex.stubs

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URLDecoder
import java.security.MessageDigest
import org.json.JSONObject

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

        /**
         * The public torrent (bencoded BEP 3 metainfo) of the release rows of [catalog] whose info_hash is
         * [hash]: each row's file at its file_index, named as a release of that title names it, with the
         * row's size; a position no row names holds a text file. A single file at 0 is a single-file
         * torrent, else a folder named by the magnet's display name (or the row's title). Null when no
         * row has the hash. Its info hash is the rows' own where the data is right.
         */
        fun release(catalog: Catalog, hash: String): ByteArray? {
            val files = sortedMapOf<Int, Pair<String, Long>>()
            var name: String? = null
            fun add(row: JSONObject, title: JSONObject, season: Int?, episode: Int?) {
                if (row.optString("info_hash").lowercase() != hash) return
                name = name ?: row.optString("source").substringAfter('?').split('&').firstOrNull { it.startsWith("dn=") }
                    ?.let { URLDecoder.decode(it.substring(3), Charsets.UTF_8) } ?: row.optString("title")
                val base = title.optString("original").ifEmpty { title.optString("title") }.replace(Regex("[^\\p{L}\\p{N}]+"), ".").trim('.')
                val height = if (row.has("height")) ".${row.optInt("height")}p" else ""
                files[row.optInt("file_index")] = (if (season != null && episode != null) {
                    "$base.S%02dE%02d$height.WEB-DL.mkv".format(season, episode)
                } else "$base.${title.optInt("year")}$height.WEB-DL.mkv") to row.optLong("size")
            }
            catalog.titles.forEach { title ->
                title.optJSONArray("releases").objectList().forEach { add(it, title, null, null) }
                title.optJSONArray("seasons").objectList().forEach { season ->
                    season.optJSONArray("episodes").objectList().forEach { episode ->
                        episode.optJSONArray("releases").objectList().forEach { add(it, title, season.optInt("season"), episode.optInt("episode")) }
                    }
                }
            }
            if (files.isEmpty()) return null
            val single = files.size == 1 && files.firstKey() == 0
            val list = if (single) listOf(files.getValue(0)) else (0..files.lastKey()).map { files[it] ?: ("$it.nfo" to 0L) }
            // A torrent's name holds no '/'.
            val torrentName = if (single) list[0].first else name!!.replace('/', '_')
            // No data stands behind the pieces; their hashes are made from the name and the piece number.
            val sha1 = MessageDigest.getInstance("SHA-1")
            val pieces = ByteArrayOutputStream()
            for (piece in 0 until (list.sumOf { it.second } + PIECE - 1) / PIECE) pieces.write(sha1.digest("$torrentName:$piece".toByteArray()))
            val info = mutableMapOf<String, Any>("name" to torrentName, "piece length" to PIECE, "pieces" to pieces.toByteArray())
            if (single) info["length"] = list[0].second
            else info["files"] = list.map { (path, length) -> mapOf("length" to length, "path" to listOf(path)) }
            return bencode(mapOf("info" to info))
        }

        private const val PIECE = 4L * 1024 * 1024

        private fun Map<*, *>.text(key: String) = (this[key] as? ByteArray)?.decodeToString()
    }
}

/** Bencodes a Long, a String (UTF-8), a ByteArray, a List or a Map with String keys (sorted, BEP 3). */
fun bencode(value: Any): ByteArray = ByteArrayOutputStream().also { write(it, value) }.toByteArray()

private fun write(out: ByteArrayOutputStream, value: Any) {
    when (value) {
        is Long -> out.write("i${value}e".toByteArray())
        is String -> write(out, value.toByteArray())
        is ByteArray -> { out.write("${value.size}:".toByteArray()); out.write(value) }
        is List<*> -> { out.write('l'.code); value.forEach { write(out, it!!) }; out.write('e'.code) }
        is Map<*, *> -> {
            out.write('d'.code)
            value.entries.sortedBy { it.key as String }.forEach { write(out, it.key!!); write(out, it.value!!) }
            out.write('e'.code)
        }
        else -> error("bencode: ${value::class.java}")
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
