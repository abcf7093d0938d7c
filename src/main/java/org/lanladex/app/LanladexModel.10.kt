/*
 * Gathers the playable releases for a title from several backend sources at once, and loads the
 * episodes of a season for the media screen. serverVariants runs the Lift and lampac lookups
 * concurrently. For catalog ids it also adds one release per source from the public watch
 * endpoint, then passes everything to mergeResolvedVariants. season clears the episode and release
 * state. It then rebuilds the season from watch history, or loads it through loadSeason in a
 * cancellable job kept in detailsJob. Most network failures arrive as IOException and only drop
 * the affected source.
 */
package org.lanladex.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.IOException

class LanladexModel(application: Application, internal val accounts: Accounts) : AndroidViewModel(application) {
    /**
     * Holds the season-loading job so that a newer season request cancels the older one before it
     * can overwrite episodes.
     */
    private var detailsJob: Job? = null

    /**
     * Both deferred lookups are skipped when detailsChecksLater is set; otherwise history and url
     * must be non-null.
     */
    private suspend fun serverVariants(
        history: Media?,
        supported: Boolean,
        url: String?,
        detailsChecksLater: Boolean = false
    ): VariantResult = coroutineScope {
        val version = async { if (detailsChecksLater) null else liftVersion(history!!) }
        val lampac = async { if (detailsChecksLater) null else lampacStream(url!!) }
        val versions = mutableListOf<Release>()
        var note = ""
        var externalZones = emptySet<Int>()
        // Unsupported titles use only the lampac stream and the registered public response; a
        // failed public request yields failed = true plus any lampac release found.
        if (!supported) {
            val oneTime = async {
                try { jsonObject(accounts.registeredPublic(url!!)) } catch (_: IOException) { null }
            }
            try {
                lampac.await()?.let { versions += it.release(nextReleaseId()) }
            } finally {
                oneTime.cancel()
            }
            val body = oneTime.await()
                ?: return@coroutineScope VariantResult(versions, failed = true)
            val zones = history!!.playableStreamZoneIds(body)
            // The coroutine scope is passed only when there are zones to resolve.
            return@coroutineScope history.mergeResolvedVariants(
                versions,
                note,
                zones,
                if (zones.isEmpty()) null else this
            )
        }
        // Ids prefixed "tmdb:" query the public watch endpoint, whose zone ids take precedence
        // over zones derived from the collected releases.
        if (history != null && history.id.startsWith("tmdb:")) {
            try {
                val watch = async(Dispatchers.IO) {
                    jsonObject(accounts.public("/v1/media/${history.id.removePrefix("tmdb:")}/watch"))
                }
                val readyBox = watch.await()
                externalZones = history.publicStreamZoneIds(readyBox)
                val url = readyBox.optString("lampac_url").takeIf { it.isNotBlank() }
                if (url != "") {
                    val tracks = readyBox.optJSONArray("subtitles") ?: org.json.JSONArray()
                    val (languages) = readyBox.sourceAudioTracks()
                    // Sources are keyed by id and the first one wins, so ids a, b, a give two
                    // releases, a then b.
                    val unique = LinkedHashMap<String, OnlineSource>()
                    org.json.JSONArray(readyBox.optString("lampac_sources", "[]"))
                        .objects { onlineSource(it) }
                        .forEach { source -> unique.putIfAbsent(source.id, source) }
                    for (source in unique.values) {
                        versions += Release(
                            id = nextReleaseId(),
                            title = source.title,
                            tvboxMediaId = source.id,
                            providers = setOf(source.provider),
                            vod = source,
                            embeddedSubtitles = tracks,
                            needsSourceResolution = true,
                            languages = languages
                        )
                    }
                    // With no sources, the server's lampac_error text becomes the note, falling
                    // back to a fixed message when it is missing or blank.
                    if (unique.isEmpty()) note = readyBox.optString(
                        "lampac_error",
                        "Сейчас открытые источники не отвечают, попробуйте позже или добавьте контент в Lanladex Media"
                    ).ifBlank { "Сейчас открытые источники не отвечают, попробуйте позже или добавьте контент в Lanladex Media" }
                }
            } catch (_: IOException) { }
        }
        // Lampac and Lift releases are appended after the per-source ones; an IOException from
        // either only drops that release.
        try { lampac.await()?.let { versions += it.release(nextReleaseId()) } } catch (_: IOException) { }
        try {
            version.await()?.let { versions += it }
        } catch (_: IOException) {
        }
        // Without history, no zones are derived from the releases.
        val zones = externalZones.ifEmpty {
            if (history == null) emptySet() else versions.zoneIds()
        }
        return@coroutineScope history!!.mergeResolvedVariants(
            versions,
            note,
            zones,
            if (zones.isEmpty()) null else this
        )
    }

    fun season(number: Int, resume: Media? = null) {
        val details = this.details ?: return
        // Season numbers outside 0..250 are ignored and leave the current state untouched.
        if (number < 0 || number >= 251) return
        activeSeason = number
        // Cancelling first keeps a slower earlier load from writing its episodes after this reset.
        detailsJob?.cancel()
        episodes = emptyList()
        selectedEpisode = null
        releases = emptyList()
        // An id such as "tmdb:1399" gives series 1399; an id whose last part is not a number falls
        // back to the history path.
        val series = details.id.substringAfterLast(':').toIntOrNull()
        if (series == null) {
            // Without a catalog id the season is built from the episodes in the watch history.
            episodes = historyRows.map { it.media }
                .filter { details.mediaId != null && it.seriesMediaId == details.mediaId && it.season == number }
                .sortedBy { it.episode }
            note = "Каталог сезонов недоступен."
            resume?.let { selection ->
                if (selection.belongsToSeries(details)) {
                    play(selection)
                }
            }
            return
        }
        detailsJob = viewModelScope.launch {
            busy = true
            try {
                episodes = loadSeason(details, series, number)
                note = if (episodes.isEmpty()) "В сезоне пока нет серий." else ""
            } catch (_: IOException) {
                note = "Не удалось загрузить сезон."
            } finally {
                // A cancelled job leaves busy as it is, so it does not clear the flag for a load
                // that replaced it.
                if (isActive) busy = false
            }
            // Autoplay happens only if this load survived and the same title is still open on the
            // media screen; the loaded episode matching resume is preferred over the passed
            // object.
            if (isActive && screen == Screen.MEDIA && this@LanladexModel.details == details) {
                resume?.takeIf { media -> media.belongsToSeries(details) }?.let { media ->
                    play(episodes.firstOrNull { it.matches(media) } ?: media)
                }
            }
        }
    }

    /**
     * TMDB shows use the tv catalog path, while other sources put their source name in the path.
     * For season 1, episode 5 of a show whose original is "Show", the query is "Show S01E05".
     */
    private suspend fun loadSeason(show: Media, seriesId: Int, season: Int): List<Media> =
        array(accounts.public(if (show.source == "tmdb") "/v1/catalog/tv/$seriesId/seasons/$season" else "/v1/catalog/series/${show.source}/$seriesId/seasons/$season"))
            .map { response ->
                val episode = response.getInt("episode")
                Media(
                    id = response.getString("id"),
                    title = "${show.title} · ${response.getString("title")}",
                    query = "${show.original ?: show.query} S${season.toString().padStart(2, '0')}E${episode.toString().padStart(2, '0')}",
                    year = show.year,
                    poster = show.poster,
                    kind = "episode",
                    seriesId = response.optInt("series_id", seriesId),
                    season = season,
                    episode = episode,
                    mediaId = text(response, "media_id"),
                    seriesMediaId = show.mediaId,
                    seriesTitle = show.title,
                    seriesOriginal = show.original,
                    still = text(response, "still")
                )
            }

    internal suspend fun liftVersion(media: Media): Release? {
        // Only movies and episodes get a Lift release, and only while Lift is among the public
        // sources.
        if ("Lift" !in publicSources || media.kind !in setOf("movie", "episode")) return null
        // A failed Lift lookup leaves this release out.
        val lift = try {
            val mediaId = media.mediaId
            // Without a mediaId, the Lift source already attached to the media is used instead of
            // a lookup.
            if (mediaId == null) media.lift else liftSource(mediaId)
        } catch (_: IOException) {
            null
        }
        val resolved = lift ?: return null
        // An episode needs both a season and an episode on its Lift source.
        if (media.kind == "episode" && (resolved.season == null || resolved.episode == null)) return null
        return try {
            LiftStream.resolve(resolved).let { stream ->
                val height = maxVideoHeight
                Release(
                    id = "lift:${resolved.id}:${resolved.season ?: ""}:${resolved.episode ?: ""}",
                    title = "Онлайн · Lift",
                    providers = setOf("Lift"),
                    streamHeight = stream.heights.filter { height == 0 || it <= height }.maxOrNull(),
                    languages = stream.languages,
                    liftSource = resolved
                )
            }
        } catch (_: IOException) {
            null
        }
    }

    private suspend fun lampacStream(targetId: String): LampacStream? {
        // The server is asked to limit height to maxVideoHeight; a response that is not a JSON
        // object, or that lacks a "lampac" object, yields no stream.
        val response = accounts.call(
            "/v1/media/$targetId/lampac?max_height=$maxVideoHeight"
        ) as? JSONObject ?: return null
        return response.optJSONObject("lampac")?.let { LampacStream.from(it) }
    }
}
