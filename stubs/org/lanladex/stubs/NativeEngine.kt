/*
 * Stands in for the native library lanladex_android, the app's torrent engine (NativeBridge: ops 1-8
 * through call(op, argument, number), answering {"data": ...} or {"error": "<code>"}). No torrent is
 * downloaded: stubs/native/lanladex_android.c forwards each JNI call here, and this engine does the
 * engine's work on local data.
 * - op 1 opens a session: the metainfo comes from the RuTracker .torrent (private_torrent, base64),
 *   the public torrent (the media API's, or kept by op 1 and read back by op 8) when its info hash is
 *   the mapped hash and the magnet's (verified_public; kept in the cache for op 8), a .torrent URL,
 *   or, for a magnet, the "swarm": the public torrent the stand-in data (stubs/catalog.json) makes of
 *   the release rows with that btih hash (Metainfo.release), when its info hash is that hash.
 *   Answers the hash, the files (index, path, size) and peer_hints.
 * - op 2 streams a file: its pieces are "downloaded" into the cache folder (a copy of the test media,
 *   stubs/media/sample.mp4, for every video file; a video file's size is that copy's size) and served
 *   with ranges from a loopback HTTP server (StreamServer) at http://127.0.0.1:<port>/<hash>/<index>.
 * - op 3 takes the playhead, op 4 marks a torrent finished, op 5 closes the session, op 6 cleans the
 *   cache folder (all, or everything but the open, unfinished torrent and the kept metainfo) and
 *   answers the bytes left, op 7 answers the session's counts, op 8 the kept public metainfo.
 * Error codes as NativeBridge reads them: source (a source of no known form), private (an unreadable
 * RuTracker torrent), metadata (no metainfo to be had), file (no video file; a file that is not
 * one), storage (too little free space for the cache), piece_cache (pieces too large for the memory
 * window), stream (no session to stream from), torrent (anything else, an https fetch before
 * initializeTrust).
 *
 * The test media was made with Debian's ffmpeg (2 s, 160x90 H.264, AAC rus + eng, a rus subtitle):
 *   printf '1\n00:00:00,000 --> 00:00:01,900\nПроверка\n\n' > /tmp/sample.srt
 *   ffmpeg -f lavfi -i testsrc2=size=160x90:rate=12:duration=2 \
 *     -f lavfi -i sine=frequency=440:duration=2:sample_rate=22050 \
 *     -f lavfi -i sine=frequency=660:duration=2:sample_rate=22050 -i /tmp/sample.srt \
 *     -map 0:v -map 1:a -map 2:a -map 3:s -c:v libx264 -profile:v baseline -preset veryslow -crf 35 \
 *     -pix_fmt yuv420p -c:a aac -b:a 24k -ac 1 -c:s mov_text -metadata:s:a:0 language=rus \
 *     -metadata:s:a:1 language=eng -metadata:s:s:0 language=rus -movflags +faststart \
 *     -fflags +bitexact stubs/media/sample.mp4
 */
package org.lanladex.stubs

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.URL
import java.security.KeyStore
import java.util.Base64
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

object NativeEngine {
    private val VIDEO = Regex("\\.(mkv|mp4|m4v|avi|mov|ts|m2ts|webm|wmv|mpe?g|flv)$", RegexOption.IGNORE_CASE)
    private const val MIB = 1024L * 1024L

    /** A reason the engine fails, with the code NativeBridge turns into a message. */
    class Failure(val code: String, message: String) : Exception(message)

    class TorrentFile(val index: Int, val path: String, val size: Long) {
        val video: Boolean get() = VIDEO.containsMatchIn(path)
    }

    class Session(val hash: String, val cache: File, val files: List<TorrentFile>) {
        var accepted = 0L
        var verified = 0L
        var requests = 0L
        var positionMs = 0L
        var durationMs = 0L
        val folder: File get() = File(cache, hash)
    }

    /** The TLS trust for the engine's own https fetches (.torrent URLs), set up by initializeTrust. */
    private var trust: SSLContext? = null
    private var session: Session? = null
    private val finished = HashSet<String>()
    private var server: StreamServer? = null

    /** The media every video file of every torrent streams. */
    private val media: File get() = File(Stubs.dir, "media/sample.mp4")

    @JvmStatic
    @Synchronized
    fun initializeTrust(context: Context) {
        // The real engine hands the platform's CA certificates to its TLS; here the JVM's trust store
        // (which holds the stand-ins' certificate) serves. Nothing of the context is kept.
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        trust = SSLContext.getInstance("TLS").apply { init(null, factory.trustManagers, null) }
    }

    @JvmStatic
    @Synchronized
    fun call(op: Int, argument: String, number: Long): String = try {
        // A null result leaves data out (JSONObject.put drops a null), as NativeBridge reads it.
        JSONObject().put("data", when (op) {
            1 -> open(JSONObject(argument))
            2 -> stream(number.toInt())
            3 -> session?.let { it.durationMs = argument.trim().toLongOrNull() ?: it.durationMs; it.positionMs = number }.let { null }
            4 -> JSONObject(argument).let { finished += it.getString("hash").lowercase() }.let { null }
            5 -> close().let { null }
            6 -> JSONObject().put("bytes", clean(File(argument), number == 1L))
            7 -> stats()
            8 -> kept(JSONObject(argument))
            else -> throw Failure("torrent", "unknown op $op")
        }).toString()
    } catch (failure: Failure) {
        JSONObject().put("error", failure.code).put("message", failure.message).toString()
    } catch (error: Exception) {
        JSONObject().put("error", "torrent").put("message", "${error::class.java.simpleName}: ${error.message}").toString()
    }

    /** The session of the stream server's requests, when it still is [hash]'s. */
    @Synchronized
    internal fun piece(hash: String, index: Int): File? {
        val open = session?.takeIf { it.hash == hash } ?: return null
        val file = open.files.firstOrNull { it.index == index && it.video } ?: return null
        open.requests++
        return download(open, file)
    }

    private fun open(request: JSONObject): JSONObject {
        close()
        val cache = File(request.getString("cache")).also { it.mkdirs() }
        if (!cache.isDirectory) throw Failure("storage", "no cache folder $cache")
        val compact = request.optBoolean("compact_cache")
        val windowMiB = request.optLong("window_mib", 64)
        // The cache needs the reserve and the resume index on disk, or one memory window in compact mode.
        val needMiB = if (compact) minOf(windowMiB, 64L) else request.optLong("reserve_mib") + request.optLong("index_mib")
        if (cache.usableSpace < needMiB * MIB) throw Failure("storage", "${cache.usableSpace / MIB} MiB free, $needMiB MiB needed")

        val source = request.optString("source")
        val mappedHash = request.text("mapped_hash")?.lowercase()
        val magnet = magnetHash(source)
        val publicMeta = request.text("public_torrent")?.let(::decode)?.let { runCatching { Metainfo.parse(it) to it }.getOrNull() }
            ?.takeIf { (meta, _) -> meta.hash == mappedHash && (magnet == null || magnet == meta.hash) }
        val meta: Metainfo
        var verifiedPublic = false
        val privateTorrent = request.text("private_torrent")
        when {
            privateTorrent != null -> meta = try {
                Metainfo.parse(Base64.getDecoder().decode(privateTorrent))
            } catch (error: Exception) {
                throw Failure("private", "the RuTracker torrent is unreadable: ${error.message}")
            }
            publicMeta != null -> {
                meta = publicMeta.first
                verifiedPublic = true
                // Metainfo from the server is kept for op 8; metainfo that came from there is kept already.
                if (!request.optBoolean("cached_metadata")) keep(cache, meta.hash, request.text("metadata_provider"), publicMeta.second)
            }
            magnet != null -> meta = swarm(magnet) ?: throw Failure("metadata", "no peer has the metainfo of $magnet")
            source.startsWith("https://") || source.startsWith("http://") -> {
                val bytes = try { fetch(source) } catch (error: IOException) { throw Failure("metadata", "$source: ${error.message}") }
                meta = try { Metainfo.parse(bytes) } catch (error: IOException) { throw Failure("source", "$source is no torrent: ${error.message}") }
            }
            else -> throw Failure("source", "unknown source '$source'")
        }
        if (meta.pieceLength * 4 > windowMiB * MIB) throw Failure("piece_cache", "pieces of ${meta.pieceLength} bytes")
        val size = media.length()
        val files = meta.files.mapIndexed { index, (path, length) -> TorrentFile(index, path, length) }
            .map { if (it.video) TorrentFile(it.index, it.path, size) else it }
        if (files.none { it.video }) throw Failure("file", "no video file in ${meta.hash}")
        val opened = Session(meta.hash, cache, files)
        opened.folder.mkdirs()
        finished.remove(meta.hash)
        session = opened
        return JSONObject()
            .put("hash", meta.hash)
            .put("files", JSONArray(files.map { JSONObject().put("index", it.index).put("path", it.path).put("size", it.size) }))
            .put("verified_public", verifiedPublic)
            // The one seed: this machine.
            .put("peer_hints", 1)
    }

    private fun stream(index: Int): JSONObject {
        val open = session ?: throw Failure("stream", "no session")
        val file = open.files.firstOrNull { it.index == index } ?: throw Failure("file", "no file $index in ${open.hash}")
        if (!file.video) throw Failure("file", "${file.path} is not a video file")
        download(open, file)
        val running = server ?: StreamServer(this::piece).also { server = it }
        return JSONObject().put("url", "http://127.0.0.1:${running.port}/${open.hash}/$index")
    }

    /** The file's data in the cache folder, "downloaded" (copied from the test media) when missing. */
    private fun download(open: Session, file: TorrentFile): File {
        val target = File(open.folder, "${file.index}.data")
        if (!target.isFile) {
            open.folder.mkdirs()
            media.copyTo(target, overwrite = true)
            open.accepted += target.length()
            open.verified += target.length()
        }
        return target
    }

    private fun close() {
        session = null
    }

    private fun stats(): JSONObject {
        val open = session
        return JSONObject()
            .put("cached", open?.folder?.let(::size) ?: 0L)
            .put("accepted", open?.accepted ?: 0L)
            .put("bytes", open?.verified ?: 0L)
            .put("peers", if (open != null) 1 else 0)
            .put("requests", open?.requests ?: 0L)
    }

    /** Deletes the folder's contents (all), or every torrent's data but the open unfinished one's; answers the bytes left. */
    private fun clean(folder: File, all: Boolean): Long {
        val keep = session?.takeIf { !all && it.cache == folder && it.hash !in finished }?.hash
        folder.listFiles()?.forEach { entry ->
            if (all || (entry.name != keep && entry.name != "metainfo")) entry.deleteRecursively()
        }
        return size(folder)
    }

    private fun kept(request: JSONObject): JSONObject {
        val folder = File(File(request.getString("cache")), "metainfo")
        val hash = request.getString("hash").lowercase()
        val provider = File(folder, "$hash.provider").takeIf { it.isFile }?.readText()
        val torrent = File(folder, "$hash.torrent").takeIf { it.isFile && provider == request.optString("metadata_provider") }
        return JSONObject().put("torrent", torrent?.let { Base64.getEncoder().encodeToString(it.readBytes()) })
    }

    private fun keep(cache: File, hash: String, provider: String?, bytes: ByteArray) {
        val folder = File(cache, "metainfo").also { it.mkdirs() }
        File(folder, "$hash.torrent").writeBytes(bytes)
        File(folder, "$hash.provider").writeText(provider.orEmpty())
    }

    /** The btih hash (lowercase hex) of a magnet link or a bare hash, or null for another source. */
    private fun magnetHash(source: String): String? {
        if (Regex("[0-9a-fA-F]{40}").matches(source)) return source.lowercase()
        if (!source.startsWith("magnet:?")) return null
        val topic = source.substringAfter('?').split('&').map { it.substringAfter('=') }
            .firstOrNull { it.startsWith("urn:btih:", ignoreCase = true) }?.substring(9)
            ?: throw Failure("source", "a magnet without a btih hash")
        return when {
            Regex("[0-9a-fA-F]{40}").matches(topic) -> topic.lowercase()
            Regex("[A-Za-z2-7]{32}").matches(topic) -> base32(topic.uppercase())
            else -> throw Failure("source", "a btih hash of no known form")
        }
    }

    private fun base32(text: String): String {
        var bits = 0L
        var count = 0
        val out = StringBuilder()
        for (c in text) {
            bits = (bits shl 5) or "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c).toLong()
            count += 5
            if (count >= 8) {
                count -= 8
                out.append("%02x".format((bits shr count) and 0xff))
            }
        }
        return out.toString()
    }

    /** Metainfo as the media API serves it: base64 of the .torrent, or the bencoded text itself. */
    private fun decode(text: String): ByteArray? =
        runCatching { Base64.getMimeDecoder().decode(text) }.getOrNull()?.takeIf { it.firstOrNull() == 'd'.code.toByte() }
            ?: text.toByteArray(Charsets.ISO_8859_1).takeIf { text.startsWith("d") }

    private fun fetch(url: String): ByteArray {
        val connection = URL(url).openConnection()
        if (connection is HttpsURLConnection) {
            connection.sslSocketFactory = (trust ?: throw Failure("torrent", "initializeTrust was not called")).socketFactory
        }
        connection.connectTimeout = 5_000
        connection.readTimeout = 10_000
        return connection.getInputStream().use { it.readBytes() }
    }

    /**
     * The swarm's metainfo for [hash]: the public torrent the stand-in data makes of the release rows
     * with that info_hash (Metainfo.release); no peer has it when its info hash is not [hash].
     */
    private fun swarm(hash: String): Metainfo? =
        Metainfo.release(Catalog.load(File(Stubs.dir, "catalog.json")), hash)?.let(Metainfo::parse)?.takeIf { it.hash == hash }

    private fun size(file: File): Long = file.walk().filter { it.isFile }.sumOf { it.length() }

    private fun JSONObject.text(key: String): String? = if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }
}
