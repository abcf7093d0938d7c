/*
 * Turns catalog JSON rows into Release values and decides whether a release title or file name
 * fits a given movie, series season or episode. The matchers compare normalized word lists from
 * titleWords against season, episode and year markers found by the regexes, so case and
 * punctuation never decide a match. catalogRelease reads optional fields through the text, number,
 * strings and audioLanguages helpers. continueWatching filters history rows and looks up series
 * finales concurrently, ten rows per batch.
 */
package org.lanladex.app

import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

private const val COMPACT_RESERVE_MIB = 60L
private const val COMPACT_WINDOW_MIB = 32L
private const val MIB = 1024L * 1024L
private const val MIN_COMPACT_WINDOW_MIB = 8L
const val RESUME_CACHE_MIB = 24

/**
 * Runs of letters and digits, so everything else separates words: "Film.2020" yields "film" and
 * "2020".
 */
private val releaseWord = Regex("[\\p{L}\\p{N}]+")

// Any hint that a release title describes series episodes rather than a movie.
private val episodeMarker = Regex(
    "(?i)\\b(?:s\\d{1,2}e\\d{1,3}|\\d{1,2}x\\d{1,3}|\u0441\u0435\u0437\u043e\u043d|\u0441\u0435\u0440\u0438\u044f)\\b"
)

// A season number or a season range (group 1 and optional group 2) in a release title.
private val seasonMarker = Regex(
    "(?i)(?<![\\p{L}\\d])(?:s|seasons?\\s*|\u0441\u0435\u0437\u043e\u043d[\u044b\u0430]?\\s*)(\\d{1,2})(?:\\s*[-\u2013\u2014]\\s*s?(\\d{1,2}))?(?:e\\d{1,3})?(?![\\p{L}\\d])"
)

// A single episode tag in a file name: S01E02 or 1x02, but not multi-episode spans.
private val fileEpisode = Regex(
    "(?i)(?<![\\p{L}\\d])(?:s(\\d{1,2})e|(\\d{1,2})x)(\\d{1,3})(?![\\p{L}\\d]|[ ._-]*e\\d|\\s*[-\u2013\u2014]\\s*\\d{1,3}(?![\\p{L}\\d]))"
)

/**
 * The lookarounds require whole words, so "samples" matches but "sampler" does not.
 */
private val extraVideo = Regex("(?i)(?<![\\p{L}\\d])(?:sample|samples|trailer|extras|bonus)(?![\\p{L}\\d])")

/**
 * Used with matches, so the whole id must fit: it must start alphanumeric, be at most 100
 * characters, and can hold no slash or other character outside this set.
 */
private val archiveIdentifier = Regex("[A-Za-z0-9][A-Za-z0-9._-]{0,99}")

/**
 * Lower ranks are better. An identical source gives 0. "torrent:abc:3" after "torrent:abc:1" gives
 * 1, because both share "torrent:abc" before the last colon. Lift sources give 2 and lampac
 * sources give 3. Anything else, null included, gives 4.
 */
fun sourceRank(source: String?, previous: String?) = when {
    source != null && source == previous -> 0
    source?.startsWith("torrent:") == true &&
        previous?.startsWith("torrent:") == true &&
        source.substringBeforeLast(':') == previous.substringBeforeLast(':') -> 1
    source?.startsWith("lift:") == true -> 2
    source?.startsWith("lampac:") == true -> 3
    else -> 4
}

/**
 * A null array yields an empty list, and blank entries are skipped.
 */
fun JSONArray?.strings() = buildList {
    if (this@strings == null) return@buildList
    for (index in 0 until length()) {
        val value = optString(index)
        if (value.isNotBlank()) add(value)
    }
}

@JvmName("stringsOf") fun strings(array: JSONArray?): List<String> = array.strings()

/**
 * Only ratings in (0, 10] are kept. A missing key gives NaN from optDouble, which fails both
 * comparisons and is dropped.
 */
fun parseRatings(value: JSONObject?): Map<String, Double> = buildMap {
    for (source in listOf("tmdb", "kp", "imdb")) {
        val rating = value?.optDouble(source) ?: 0.0
        if (rating > 0 && rating <= 10) put(source, rating)
    }
}

/**
 * Returns null when source, id or title is missing or blank, or when providers has no nonblank
 * entry. startMs falls back to 0 when absent, while the other numeric fields become null. provider
 * falls back to the sole provider only when there is exactly one.
 */
fun catalogRelease(row: JSONObject): Release? {
    val source = row.text("source") ?: return null
    val id = row.text("id") ?: return null
    val title = row.text("title") ?: return null
    val providers = row.optJSONArray("providers")?.strings()?.toSet().orEmpty()
    if (providers.isEmpty()) return null
    return Release(
        id = id,
        title = title,
        source = source,
        providers = providers,
        seeds = row.number("seeders")?.toInt(),
        bytes = row.number("size"),
        mappedHash = row.text("info_hash"),
        mappedIndex = row.number("file_index")?.toInt(),
        serverMetadata = row.optBoolean("server_metadata"),
        metadataProvider = row.text("metadata_provider"),
        locatorProvider = row.text("source_provider") ?: providers.singleOrNull(),
        editionId = row.text("edition_id"),
        editionLabel = row.text("edition_label"),
        startMs = row.optLong("start_ms"),
        endMs = row.number("end_ms"),
        durationMs = row.number("duration_ms"),
        height = row.number("height")?.toInt(),
        audioLanguages = row.audioLanguages(),
        peers = row.number("peers")?.toInt(),
    )
}

@JvmName("catalogReleaseOf") fun JSONObject.catalogRelease(): Release? = catalogRelease(this)

/**
 * Codes go through audioCode, and the set collapses duplicates: "ru-RU" and "ru" both become
 * "rus".
 */
fun JSONObject.audioLanguages(): Set<String> {
    val tracks = optJSONArray("audio_languages") ?: return emptySet()
    return buildSet {
        for (index in 0 until tracks.length()) add(audioCode(tracks.optString(index)))
    }
}

@JvmName("audioLanguagesOf") fun audioLanguages(row: JSONObject): Set<String> = row.audioLanguages()

/**
 * Lowercases the value and cuts it at the first '-'. For example, "EN-us" becomes "eng", and "de"
 * stays "de".
 */
fun audioCode(language: String) = when (val normalized = language.lowercase().substringBefore('-')) {
    "ru" -> "rus"
    "en" -> "eng"
    else -> normalized
}

/**
 * Yields null for a missing key, a JSON null or a blank string.
 */
fun JSONObject.text(key: String): String? = optString(key).takeIf { !isNull(key) && it.isNotBlank() }

@JvmName("textOf") fun text(obj: JSONObject, key: String): String? = obj.text(key)

/**
 * Yields null only for a missing key or JSON null. A non-numeric value becomes 0 through optLong.
 */
fun JSONObject.number(key: String): Long? = if (isNull(key)) null else optLong(key)

@JvmName("numberOf") fun number(obj: JSONObject, key: String): Long? = obj.number(key)

fun JSONArray.objects(): List<JSONObject> = List(length()) { index -> optJSONObject(index) }.filterNotNull()

@JvmName("objectsOf") fun objects(array: JSONArray): List<JSONObject> = array.objects()

fun array(value: Any?): List<JSONObject> = value.array()

/**
 * Always yields 64 lowercase hex characters for the SHA-256 of the UTF-8 bytes.
 */
fun stableId(value: String): String = MessageDigest.getInstance("SHA-256")
    .digest(value.toByteArray())
    .joinToString("") { byte -> "%02x".format(byte) }

/**
 * Folding 'ё' into 'е' lets both spellings compare equal.
 */
internal fun titleWords(value: String): List<String> =
    releaseWord.findAll(value.lowercase(Locale.ROOT).replace('ё', 'е')).map { it.value }.toList()

/**
 * Only the first season marker counts. "Show S01-S03" gives the range 1..3, so season 2 passes,
 * and the text before the marker must then name the series.
 */
fun episodeRelease(media: Media, release: Release): Boolean {
    val season = media.season ?: return false
    val marker = seasonMarker.find(release.title) ?: return false
    val firstSeason = marker.groupValues[1].toInt()
    val lastSeason = marker.groupValues[2].toIntOrNull() ?: firstSeason
    if (season !in firstSeason..lastSeason) return false
    val names = listOfNotNull(media.seriesTitle, media.seriesOriginal)
        .map { titleWords(it) }
        .filter { it.isNotEmpty() }
    // Title variants before the season marker are separated by '/'; one of them must name the series.
    return release.title.take(marker.range.first).split('/').any { part ->
        val words = titleWords(part)
        // A part passes if its words equal a series name, or equal that name followed by the media
        // year, as in "Show 2019".
        words in names ||
            (media.year != null && words.lastOrNull() == media.year && words.dropLast(1) in names)
    }
}

/**
 * Paths naming samples, trailers or extras never count. The name drops directories and the
 * extension before matching.
 */
fun episodeFile(path: String, season: Int?, episode: Int?): Boolean {
    if (season == null || episode == null || extraVideo.containsMatchIn(path)) return false
    val name = path.substringAfterLast('/').substringBeforeLast('.')
    // Only a file name with exactly one episode tag counts.
    val match = fileEpisode.findAll(name).take(2).toList().singleOrNull() ?: return false
    val groups = match.groupValues
    // Group 1 holds the S form and group 2 the x form. The unmatched group is empty, so
    // toIntOrNull skips it. "Show.S02E05" matches season 2, episode 5.
    return (groups[1].toIntOrNull() ?: groups[2].toIntOrNull()) == season && groups[3].toIntOrNull() == episode
}

@JvmName("episodeFileOf") fun String.episodeFile(season: Int?, episode: Int?): Boolean = episodeFile(this, season, episode)

/**
 * The year must occur after at least one word. Only its first occurrence is used, and everything
 * after it is ignored.
 */
fun movieRelease(movie: Media, release: Release): Boolean {
    if (episodeMarker.containsMatchIn(release.title)) return false
    val year = movie.year ?: return false
    val words = titleWords(release.title)
    val yearIndex = words.indexOf(year)
    if (yearIndex < 1) return false
    val name = words.take(yearIndex)
    val titles = listOfNotNull(movie.title, movie.original)
        .map { titleWords(it) }
        .filter { it.isNotEmpty() }
        .distinct()
    // The words before the year must be one title, or both titles joined in either order.
    return name in titles ||
        (titles.size == 2 && (name == titles[0] + titles[1] || name == titles[1] + titles[0]))
}

/**
 * Matches when the query words equal a title exactly, or equal the title plus the year, as in
 * "Film 2020".
 */
fun Media.matchesSearchName(query: String): Boolean {
    val queryWords = titleWords(query)
    if (queryWords.isEmpty()) return false
    return listOfNotNull(title, original).any { candidate ->
        val words = titleWords(candidate)
        words == queryWords || words + listOfNotNull(year) == queryWords
    }
}

fun archiveRelease(id: String, title: String): Release? {
    if (!archiveIdentifier.matches(id)) return null
    return Release(
        id = "archive:$id",
        title = title,
        source = "https://archive.org/download/$id/${id}_archive.torrent",
        providers = setOf("Internet Archive"),
    )
}

// Up to ten rows to resume, checked in batches; a finished series finale is dropped.
suspend fun continueWatching(
    history: List<History>,
    seriesFinale: suspend (String) -> Pair<Int, Int>?,
): List<History> = buildList {
    // Keeps started or watched linked rows that are movies or episodes with a parent series. Only
    // the first row per series or movie survives, and finished movies are dropped.
    val partial = history.asSequence()
        .filter { (it.watched || it.position > 0) && !it.unlinkedRecord }
        .filter { it.media.kind == "movie" || it.media.parentSeries() != null }
        .distinctBy { it.media.parentSeries()?.identity ?: it.media.identity }
        .filterNot { it.media.kind == "movie" && (it.watched || it.nearEnd) }
    // Batches of ten bound how many finale lookups run at once.
    for (batch in partial.chunked(10)) {
        val span = coroutineScope {
            batch.map { row ->
                async {
                    val media = row.media
                    val finale = media.seriesMediaId
                        ?.let { id -> (row.watched || row.nearEnd).takeIf { it }?.let { seriesFinale(id) } }
                    // A row is dropped only when its season and episode both equal the finale
                    // pair.
                    row.takeIf { finale == null || finale.first != media.season || finale.second != media.episode }
                }
            }.awaitAll().filterNotNull()
        }
        // Taking at most the remaining room keeps the list at ten or fewer rows, and the loop
        // stops once ten are collected.
        val room = 10 - size
        addAll(span.take(room))
        if (size == 10) return@buildList
    }
}
