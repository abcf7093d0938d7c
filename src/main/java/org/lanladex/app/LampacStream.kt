/*
 * Turns a Lampac JSON description into a playable media source whose requests, including every
 * redirect hop, may only reach HTTPS hosts listed in that JSON. The builder checks the URL, adds a
 * redirect-following interceptor to a shared OkHttp client and picks a progressive or HLS factory
 * by format. For HLS it fetches the multivariant playlist up front to collect heights and audio
 * languages, and falls back to the JSON values when the playlist gives none.
 */
package org.lanladex.app

import android.net.Uri
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParser
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

internal class LampacStream private constructor(
    val url: String,
    val factory: MediaSource.Factory,
    val heights: Set<Int>,
    val languages: Set<String>,
) {
    companion object {
        /**
         * Automatic redirects are off so that only the interceptor below follows them, and it can
         * check each target first.
         */
        private val http = OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .build()

        /**
         * Runs on the IO dispatcher because the HLS branch makes a blocking call. A bad URL, host,
         * playlist or format ends in an IOException.
         */
        suspend fun from(data: JSONObject): LampacStream = withContext(Dispatchers.IO) {
            val hosts = data.getJSONArray("hosts")
                .let { (0 until it.length()).map(it::getString).toSet() }
            val url = data.getString("url").toHttpUrlOrNull()
                ?.takeIf { allows(it, hosts) }
                ?: throw IOException("Некорректный адрес Lampac.")
            val client = http.newBuilder()
                .addInterceptor(object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): Response {
                        var request = chain.request()
                        // Follow redirects by hand so every hop is checked against the allowed hosts.
                        repeat(6) {
                            if (!allows(request.url, hosts)) throw IOException("Неизвестный CDN Lampac.")
                            val response = chain.proceed(request)
                            if (!response.isRedirect) return response
                            // A relative Location resolves against the current URL; a missing or
                            // unresolvable one becomes null and fails below.
                            val next = response.header("Location")?.let(request.url::resolve)
                            // The redirect response is closed before the next hop so its
                            // connection is released.
                            response.close()
                            request = request.newBuilder().url(next ?: throw IOException("Некорректное перенаправление Lampac.")).build()
                        }
                        throw IOException("Слишком много перенаправлений Lampac.")
                    }
                })
                .build()
            val factory = OkHttpDataSource.Factory(client)
            // This is the only height for mp4, and the HLS fallback when no variant reports a
            // positive height; null simply drops out of the set.
            val height = data.number("height")?.toInt()
            val audio = data.optJSONArray("audio_languages")
                ?.let { array -> (0 until array.length()).mapNotNull { array.optString(it).takeIf(String::isNotEmpty) } }
                ?.toSet().orEmpty()
            when (data.text("format")) {
                "mp4" -> LampacStream(url.toString(), ProgressiveMediaSource.Factory(factory), setOfNotNull(height), audio)
                "hls" -> {
                    val playlist = client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                        val body = response.body ?: throw IOException("Пустой плейлист Lampac.")
                        // Reject playlists larger than 2 MiB.
                        if (!response.isSuccessful || body.source().request(2097153))
                            throw IOException("Плейлист Lampac недоступен.")
                        // The final request URL is the parse base, so relative playlist entries
                        // resolve against where the playlist was actually served.
                        HlsPlaylistParser().parse(Uri.parse(response.request.url.toString()), body.byteStream())
                    } as? HlsMultivariantPlaylist
                    LampacStream(
                        url.toString(),
                        HlsMediaSource.Factory(factory),
                        playlist?.variants.orEmpty()
                            .mapNotNull { it.format.height.takeIf { value -> value > 0 } }
                            .toSet()
                            .ifEmpty { setOfNotNull(height) },
                        buildSet {
                            playlist?.audios.orEmpty().forEach { rendition ->
                                audioTrackLanguage(rendition.format.language, rendition.name)?.let { add(it) }
                            }
                            playlist?.muxedAudioFormat?.let { format ->
                                audioTrackLanguage(format.language, format.label)?.let { add(it) }
                            }
                        }.ifEmpty { audio },
                    )
                }
                else -> throw IOException("Неизвестный формат Lampac.")
            }
        }

        /**
         * Requires HTTPS on port 443 with no user info, plus an exact host match or a wildcard
         * match. "*.example.com" matches sub.example.com but not example.com itself, because only
         * the ".example.com" suffix is compared.
         */
        internal fun allows(url: HttpUrl, hosts: Set<String>): Boolean =
            url.isHttps &&
                url.port == 443 &&
                url.username.isEmpty() &&
                url.password.isEmpty() &&
                hosts.any { url.host == it || (it.startsWith("*.") && url.host.endsWith(it.drop(1))) }
    }
}
