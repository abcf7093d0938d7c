/*
 * Stands in for the servers the app streams from, outside the media API's JSON (one per MediaApi,
 * so a fresh state starts with every asset in place), all serving the project's test media
 * (stubs/media: sample.mp4, 2 s 160x90 H.264 with rus and eng AAC; hls/, the same picture as an HLS
 * set of 90p and 180p renditions and a rus/eng audio group in 1 s TS segments), with byte ranges:
 * - api.service.example: GET /v1/media/assets/{id}/content, the server copy of a catalogue asset,
 *   only with "Authorization: Bearer <access_token>" of a live session (401 otherwise); an asset
 *   whose file is lost (lose) is 404;
 * - api.liftw.ws: GET /playlist?id={lift id}, Lift's entry for a film (flat) or a series
 *   (seasons[].episodes[]) from the catalogue's lift targets, with video_domains and audio names;
 *   its CDN cdn.interkh.net serves /hls/{key}/… from the HLS set;
 * - lampac.example: /stream/{id}/master.m3u8 (the HLS set) and /stream/{id}/video.mp4 for the
 *   stream urls the catalogue's lampac descriptors name;
 * - archive.org: /download/{id}/{id}_archive.torrent, the item's .torrent (BEP 3, bencoded) for an
 *   archive:movie:{id} title: the film, its 512kb copy and the item's metadata file.
 * It also keeps the media API's state of playing: plays, saved positions and playback preferences.
 * The hls set was made with Debian's ffmpeg:
 *   ffmpeg -f lavfi -i testsrc2=size=320x180:rate=12:duration=2 -f lavfi -i sine=frequency=440:duration=2:sample_rate=22050 \
 *     -f lavfi -i sine=frequency=660:duration=2:sample_rate=22050 \
 *     -filter_complex "[0:v]split=2[v1][v2];[v1]scale=160:90[v90];[v2]null[v180]" -map "[v90]" -map "[v180]" -map 1:a -map 2:a \
 *     -c:v libx264 -profile:v baseline -preset veryslow -crf 35 -pix_fmt yuv420p -g 12 -keyint_min 12 -sc_threshold 0 \
 *     -c:a aac -b:a 24k -ac 1 -f hls -hls_time 1 -hls_playlist_type vod -hls_segment_filename 'hls/%v/%d.ts' \
 *     -master_pl_name master.m3u8 -var_stream_map "v:0,agroup:aud,name:90p v:1,agroup:aud,name:180p \
 *     a:0,agroup:aud,language:rus,name:ru1,default:yes a:1,agroup:aud,language:eng,name:en2" hls/%v/index.m3u8
 *   (then NAME="ru1"/"en2" in master.m3u8, Lift's rendition names).
 */
package org.lanladex.stubs

import java.io.File
import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class MediaStreams(private val api: MediaApi) {
    /** A registered play of a profile. */
    class Play(val profile: String, val mediaId: String)

    val plays = HashMap<String, Play>()
    /**
     * Cloud positions by "{profile}/{identity}": {revision, position_ms, duration_ms, watched, edition_id,
     * updated_at_ms, coverage}, as the profile's devices saved them (MediaApiHistory.kt) or a test puts
     * them as another device.
     */
    val saved = HashMap<String, JSONObject>()
    /**
     * Playback preferences by "{profile}/{media_id}": {source?, audio?} (audio {name, language} or null
     * for automatic), as the profile's devices put them (MediaApiPlay.kt).
     */
    val preferences = HashMap<String, JSONObject>()
    private val lost = HashSet<String>()
    private val media = File(Stubs.dir, "media")

    init {
        Stubs.host("api.service.example", ::asset)
        Stubs.host("api.liftw.ws", ::lift)
        Stubs.host(CDN, ::cdn)
        Stubs.host("lampac.example", ::lampac)
        Stubs.host("archive.org", ::archive)
    }

    /** The server copy [assetId] loses its file: its content is 404 from now on. */
    @Synchronized
    fun lose(assetId: String) {
        lost += assetId
    }

    @Synchronized
    private fun asset(call: StubRequest): MockResponse {
        if (!call.matches("v1", "media", "assets", "*", "content")) return failure(404, "no such path: ${call.path}")
        return api.get(call) {
            api.signed(call) {
                val id = call.segments[3]
                val known = api.catalog.titles.flatMap { title ->
                    title.optJSONArray("assets").objectList() + title.optJSONArray("seasons").objectList()
                        .flatMap { it.optJSONArray("episodes").objectList() }.flatMap { it.optJSONArray("assets").objectList() }
                }.any { it.optString("id") == id }
                if (!known || id in lost) failure(404, "no asset $id") else file(call, File(media, "sample.mp4"), "video/mp4")
            }
        }
    }

    /** Lift's entry for a lift id: a film's node, or a series' seasons of episode nodes. */
    private fun lift(call: StubRequest): MockResponse {
        if (!call.matches("playlist")) return failure(404, "no such path: ${call.path}")
        val id = call.param("id")?.toIntOrNull() ?: return failure(400, "id is missing")
        val film = api.catalog.titles.firstOrNull { it.optJSONObject("lift")?.optInt("id") == id }
        val episodes = api.catalog.episodes.map { it.second }.filter { it.optJSONObject("lift")?.optInt("id") == id }
        val body = when {
            film != null -> liftNode("$id")
            episodes.isNotEmpty() -> JSONObject().put("seasons", JSONArray(episodes.groupBy { it.getJSONObject("lift").optInt("season") }
                .map { (season, list) ->
                    JSONObject().put("season", season).put("episodes", JSONArray(list.map {
                        val episode = it.getJSONObject("lift").optInt("episode")
                        liftNode("$id-$season-$episode").put("episode", episode)
                    }))
                }))
            else -> return failure(404, "no Lift entry $id")
        }
        return json(body.put("id", id).put("video_domains", JSONArray(listOf(CDN))))
    }

    private fun liftNode(key: String) = JSONObject()
        .put("streams", JSONObject().put("hls", "https://$CDN/hls/$key/master.m3u8"))
        .put("audio", JSONObject().put("names", JSONArray(listOf("Дубляж", "Оригинал"))).put("order", JSONArray(listOf(1, 2)))
            .put("visible", JSONArray(listOf(true, true))))

    private fun cdn(call: StubRequest): MockResponse {
        val s = call.segments
        if (s.size < 3 || s[0] != "hls") return failure(404, "no such path: ${call.path}")
        return hls(call, s.drop(2))
    }

    private fun lampac(call: StubRequest): MockResponse {
        val s = call.segments
        val named = s.size >= 3 && s[0] == "stream" && api.catalog.let { catalog ->
            (catalog.titles + catalog.episodes.map { it.second }).any {
                it.optJSONObject("lampac")?.optString("url")?.startsWith("https://lampac.example/stream/${s[1]}/") == true
            }
        }
        if (!named) return failure(404, "no such stream: ${call.path}")
        return if (s.drop(2) == listOf("video.mp4")) file(call, File(media, "sample.mp4"), "video/mp4") else hls(call, s.drop(2))
    }

    /** A file of the HLS set by its path inside the set. */
    private fun hls(call: StubRequest, path: List<String>): MockResponse {
        if (path.any { it == ".." || it.isEmpty() }) return failure(400, "bad path")
        val file = File(media, "hls/" + path.joinToString("/"))
        if (!file.isFile) return failure(404, "no such file: ${call.path}")
        return file(call, file, if (file.name.endsWith(".m3u8")) "application/vnd.apple.mpegurl" else "video/mp2t")
    }

    private fun archive(call: StubRequest): MockResponse {
        val s = call.segments
        if (s.size != 3 || s[0] != "download" || s[2] != "${s[1]}_archive.torrent") return failure(404, "no such path: ${call.path}")
        val title = api.catalog.titles.firstOrNull { it.optString("id") == "archive:movie:${s[1]}" }
            ?: return failure(404, "no item ${s[1]}")
        val name = title.optString("original").ifEmpty { title.optString("title") }.replace(Regex("[^\\p{L}\\p{N}]+"), ".")
        val video = File(media, "sample.mp4").readBytes()
        val meta = "<metadata><identifier>${s[1]}</identifier><title>${title.optString("title")}</title></metadata>".toByteArray()
        val files = listOf("$name.${title.optInt("year")}.mp4" to video, "$name.${title.optInt("year")}_512kb.mp4" to video,
            "${s[1]}_meta.xml" to meta)
        val pieceLength = 16 * 1024
        val data = files.fold(ByteArray(0)) { all, (_, bytes) -> all + bytes }
        val pieces = (data.indices step pieceLength).fold(ByteArray(0)) { all, at ->
            all + MessageDigest.getInstance("SHA-1").digest(data.copyOfRange(at, minOf(at + pieceLength, data.size)))
        }
        val info = mapOf(
            "files" to files.map { (path, bytes) -> mapOf("length" to bytes.size.toLong(), "path" to listOf(path)) },
            "name" to s[1], "piece length" to pieceLength.toLong(), "pieces" to pieces,
        )
        val torrent = bencode(mapOf("announce" to "https://archive.org/tracker", "info" to info))
        return MockResponse().setHeader("Content-Type", "application/x-bittorrent").setBody(Buffer().write(torrent))
    }

    companion object {
        const val CDN = "cdn.interkh.net"

        /** The whole file, or the part a "Range: bytes=a-b" header asks for (206). */
        fun file(call: StubRequest, file: File, type: String): MockResponse {
            val bytes = file.readBytes()
            val range = call.recorded.getHeader("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) }
            val response = MockResponse().setHeader("Content-Type", type).setHeader("Accept-Ranges", "bytes")
            if (range == null) return response.setBody(Buffer().write(bytes))
            val start = range.groupValues[1].toLong()
            val end = range.groupValues[2].toLongOrNull()?.coerceAtMost(bytes.size - 1L) ?: (bytes.size - 1L)
            if (start >= bytes.size) return MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */${bytes.size}")
            return response.setResponseCode(206).setHeader("Content-Range", "bytes $start-$end/${bytes.size}")
                .setBody(Buffer().write(bytes, start.toInt(), (end - start + 1).toInt()))
        }
    }
}
