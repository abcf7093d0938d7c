/*
 * Resolves a Lift movie or episode to an HLS stream ready for ExoPlayer. It fetches the JSON entry
 * and picks the flat movie node or the matching episode. It checks the HLS URL against the CDN
 * pattern and the entry's domain list, then reads the multivariant playlist for heights and audio
 * languages. The resulting factory's client pins every media request to the checked host, and the
 * last result is cached per target for a minute.
 */
package org.lanladex.app

import android.net.Uri
import android.os.SystemClock
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParser
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

/** Получает HLS-поток Lift и возвращает готовый factory для ExoPlayer. */
object LiftStream {
    /**
     * Redirects are off so a response can never move a request to a host that cdn() has not
     * checked; the catalogue client keeps this and only shortens the timeout.
     */
    private val http = OkHttpClient.Builder()
        .followRedirects(false).followSslRedirects(false).callTimeout(18, TimeUnit.SECONDS)
        .build()
    private val catalogue = http.newBuilder().callTimeout(5, TimeUnit.SECONDS).build()
    private val cdnHost =
        Regex("(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)*(?:interkh\\.[a-z]{2,63}|infronix\\.ws)")

    /**
     * Only plain HTTPS on port 443 with no credentials passes, so a matching host with port 8443
     * or userinfo is still rejected.
     */
    internal fun cdn(url: HttpUrl): Boolean =
        url.isHttps && url.port == 443 && url.username.isEmpty() && url.password.isEmpty() &&
            cdnHost.matches(url.host)

    data class Stream(val url: String, val factory: HlsMediaSource.Factory,
        val heights: Set<Int>, val languages: Set<String>, val audioNames: Map<Int, String>)
    private data class Prepared(val target: LiftSource, val stream: Stream, val time: Long)
    @Volatile private var prepared: Prepared? = null

    suspend fun resolve(target: LiftSource): Stream = withContext(Dispatchers.IO) {
        // A hit needs an equal target and an age under 60 000 ms of elapsedRealtime, which keeps
        // counting during sleep.
        prepared?.takeIf { it.target == target &&
            SystemClock.elapsedRealtime() - it.time < 60_000L }?.let { return@withContext it.stream }
        val body = catalogue.newCall(Request.Builder().url("https://api.liftw.ws/playlist?id=${target.id}")
            .get().build()).execute().use { response ->
                val payload = response.body ?: throw IOException("Плейлист Lift пуст.")
                // request(n) is true only when at least n bytes can be buffered, so a body over 8
                // MiB is refused before parsing.
                if (!response.isSuccessful || payload.source().request((8L shl 20) + 1))
                    throw IOException("Плейлист Lift недоступен.")
                try { JSONObject(payload.string()) }
                catch (_: JSONException) { throw IOException("Не удалось прочитать плейлист Lift.") }
            }
        val node = when {
            // Фильм приходит плоским объектом; сериал повторяет его форму внутри episodes[].
            target.season != null || target.episode != null -> body.optJSONArray("seasons").array()
                .singleOrNull { it.number("season")?.toInt() == target.season }
                ?.optJSONArray("episodes").array().singleOrNull {
                    // singleOrNull also fails on duplicate season or episode numbers, giving the
                    // same missing-episode error.
                    it.number("episode")?.toInt() == target.episode }
                ?: throw IOException("Этой серии нет в Lift.")
            else -> body
        }
        // Принимаем только HTTPS-адрес известного CDN.
        val hls = node.optJSONObject("streams")?.text("hls")?.toHttpUrlOrNull()
            ?.takeIf { cdn(it) } ?: throw IOException("Lift не вернул поддерживаемый HLS-поток.")
        // The host must appear verbatim in video_domains; an absent array also fails.
        if (body.optJSONArray("video_domains")?.let { domains ->
                (0 until domains.length()).any { domains.optString(it) == hls.host }
            } != true) throw IOException("Неизвестный сервер Lift.")
        val resolvedClient = http.newBuilder().addInterceptor(Interceptor { chain ->
            val request = chain.request()
            // Each request is checked first, then sent to the playlist's host whatever host it
            // named.
            if (!cdn(request.url)) throw IOException("Неизвестный адрес медиапотока Lift.")
            chain.proceed(request.newBuilder().url(request.url.newBuilder().host(hls.host).build()).build())
        }).build()
        val playlist = catalogue.newCall(Request.Builder().url(hls).build()).execute().use { response ->
            val payload = response.body ?: throw IOException("Пустой HLS-плейлист Lift.")
            // Same guard with a 256 KiB limit; a media playlist that is not multivariant yields
            // null, leaving heights and languages empty.
            if (!response.isSuccessful || payload.source().request((256L shl 10) + 1))
                throw IOException("Не удалось загрузить видеодорожки Lift.")
            HlsPlaylistParser().parse(Uri.parse(hls.toString()), payload.byteStream()) as? HlsMultivariantPlaylist
        }
        // These codes fill Stream.languages.
        val languages = (playlist?.audios?.map { it.format.language }.orEmpty() +
            playlist?.muxedAudioFormat?.language).filterNotNull().map { audioCode(it) }.toSet()
        val audio = node.optJSONObject("audio")
        // Absent arrays become empty lists; item defaults are "" for non-strings, -1 for
        // non-integer order entries and true for visibility.
        val names = audio?.optJSONArray("names")?.let { items ->
            List(items.length()) { items.opt(it) as? String ?: "" }
        }.orEmpty()
        val order = audio?.optJSONArray("order")?.let { items ->
            List(items.length()) { items.optInt(it, -1) }
        }.orEmpty()
        val visible = audio?.optJSONArray("visible")?.let { items ->
            List(items.length()) { items.optBoolean(it, true) }
        }.orEmpty()
        Stream(
            hls.toString(), HlsMediaSource.Factory(OkHttpDataSource.Factory(resolvedClient)),
            playlist?.variants?.mapNotNull { it.format.height.takeIf { h -> h > 0 } }?.toSet().orEmpty(),
            languages, liftAudioNames(names, order, visible)
        ).also { prepared = Prepared(target, it, SystemClock.elapsedRealtime()) }
    }
}
