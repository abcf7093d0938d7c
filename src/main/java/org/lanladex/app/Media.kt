/*
 * Models one media item (a movie, a series or an episode) and derives its display labels, identity
 * and JSON form from the raw fields. Identity prefers mediaId over id. The source is the part of
 * id before the first colon, and parentSeries uses it to build a series id. An episode row can
 * build its parent series through parentSeries, and belongsToSeries matches episodes to a show
 * either by mediaId or by that built id. json writes the snake_case keys that parse reads back,
 * except catalogReleases, which parse reads from "releases" but json never writes.
 */
package org.lanladex.app

import org.json.JSONArray
import org.json.JSONObject

/** A media title.  Ids are prefixed with their source, e.g. "local:" for
 *  local items (see [source]). */
data class Media(
    val id: String,
    val title: String,
    val query: String = title,
    val year: String? = null,
    val overview: String? = null,
    val poster: String? = null,
    val kind: String = "movie", // "movie", "tv", or "episode"
    val series: Int? = null,
    val season: Int? = null,
    val episode: Int? = null,
    /** Original-language title. */
    val original: String? = null,
    /** Wide backdrop image url. */
    val backdrop: String? = null,
    val rating: Double? = null,
    val genres: List<String> = emptyList(),
    val runtime: Int? = null,
    val sourceUrl: String? = null,
    val posterCredit: String? = null, // credit title for the artwork
    val posterCreditUrl: String? = null,
    /** Catalog releases parsed from the "releases" array. */
    val catalogReleases: List<Release> = emptyList(),
    /** Stable media id; preferred over [id] for identity. */
    val mediaId: String? = null,
    /** The parent series media id for episode rows. */
    val seriesMediaId: String? = null,
    val lift: LiftSource? = null,
    /** The series title for episode rows. */
    val seriesTitle: String? = null,
    /** Original (foreign) series title, when present. */
    val seriesOriginal: String? = null,
    /** Category ids checked by [inCategory]. */
    val categories: List<String> = emptyList(),
    /** Episode thumbnail image URL. */
    val still: String? = null
) {
    /** mediaId when present, else id. */
    val identity: String get() = mediaId ?: id

    /** True for a "local:" item that has no mediaId. */
    val localOnly: Boolean get() = id.startsWith("local:") && mediaId == null

    /**
     * Null unless this is an episode with both numbers set; season 2, episode 5 gives "Сезон 2 ·
     * Серия 5".
     */
    val episodeLabel: String?
        get() = if (kind == "episode" && season != null && episode != null) "Сезон $season · Серия $episode" else null

    /** True for an episode row that belongs to the given series. */
    fun belongsToSeries(show: Media): Boolean = kind == "episode" &&
        ((show.mediaId != null && seriesMediaId == show.mediaId) || parentSeries()?.id == show.id)

    /** The series container that an episode row logically belongs to. */
    fun parentSeries(): Media? {
        // Only episode rows have a parent series.
        if (kind != "episode") return null
        // The series number wins over seriesMediaId. An id of "local:e1" with series 42 gives
        // "local:tv:42". If series and seriesMediaId are both null, there is no parent.
        val stableSeriesId = series?.let { "$source:tv:$it" } ?: seriesMediaId ?: return null
        // substringBefore returns the whole title when there is no " · ", and takeIf then rejects
        // it. "Show · Pilot" yields "Show", and "Pilot" falls back to "Сериал".
        val fallbackTitle = title.substringBefore(" · ").takeIf { it != title } ?: "Сериал"
        // The built series shares the episode's artwork, year and genres. Its mediaId is
        // seriesMediaId, so matches and identity compare it the same way as a real series row.
        return Media(
            id = stableSeriesId,
            title = seriesTitle ?: fallbackTitle,
            year = year,
            poster = poster,
            kind = "tv",
            original = seriesOriginal,
            backdrop = backdrop,
            genres = genres,
            posterCredit = posterCredit,
            posterCreditUrl = posterCreditUrl,
            mediaId = seriesMediaId,
        )
    }

    /** Reality/TV show label derived from categories and genres, or null. */
    val showLabel: String?
        get() {
            // Episodes never get a show label, so kindLabel gives them "Серия".
            if (kind == "episode") return null
            // Lowercasing and folding ё to е lets genre spellings match the fixed lists below.
            val lower = genres.map { it.lowercase().replace('ё', 'е') }
            // Reality is checked first, so an item in both "reality" and "tv-show" is labelled as
            // reality.
            if ("reality" in categories) return "Реалити-шоу"
            if (lower.any { it in listOf("реалити-шоу", "реалити шоу", "реальное тв") }) return "Реалити-шоу"
            // The "tv-show" category and the genres are checked together, so either one is enough
            // for the ТВ-шоу label.
            if ("tv-show" in categories || "ток-шоу" in lower || "тв-шоу" in lower) return "ТВ-шоу"
            return null
        }

    /** Display label for the kind, preferring [showLabel]. */
    val kindLabel: String
        get() = showLabel ?: when (kind) {
            "tv" -> "Сериал"
            "episode" -> "Серия"
            else -> "Фильм"
        }

    /** True when the item belongs to the category; "all" matches everything. */
    fun inCategory(category: String): Boolean =
        category == "all" || category == kind || category in categories

    /** Same item by id, or by a shared mediaId. */
    fun matches(other: Media): Boolean =
        id == other.id || (mediaId != null && mediaId == other.mediaId)

    /** The title with the year appended, unless the title already contains it. */
    val titleWithYear: String get() = if (year == null || year in titleWords(title)) title else "$title ($year)"

    /** The series title for episodes, otherwise [titleWithYear]. */
    val playbackTitle: String get() = if (kind == "episode") {
        // A blank seriesTitle counts as missing. The fallback is the title before " · ", or the
        // whole title if there is no separator.
        seriesTitle?.takeIf { it.isNotBlank() } ?: title.substringBefore(" · ")
    } else titleWithYear

    /** TV playback title: the series title for episodes, the plain title otherwise. */
    val tvPlaybackTitle: String get() = if (kind == "episode") playbackTitle else title

    /** Episode subtitle for TV playback. */
    val tvPlaybackEpisodeSuffix: String? get() = if (kind == "episode" && season != null && episode != null) {
        "— Серия $episode · Сезон $season"
    } else null

    /**
     * An id with no colon yields the whole id as its source.
     */
    val source: String get() = id.substringBefore(':')

    /**
     * With org.json, put with a null value removes the key, so null fields are left out.
     * poster_credit is written only when posterCreditUrl is set, and its title may then be absent.
     */
    fun json() = JSONObject()
        .put("id", id).put("title", title).put("query", query)
        .put("year", year).put("overview", overview).put("poster", poster)
        .put("kind", kind).put("series", series).put("season", season).put("episode", episode)
        .put("original", original).put("backdrop", backdrop)
        .put("rating", rating).put("genres", JSONArray(genres))
        .put("categories", JSONArray(categories))
        .put("runtime", runtime).put("source_url", sourceUrl)
        .put("series_title", seriesTitle).put("series_original", seriesOriginal)
        .put("still", still)
        .put("media_id", mediaId).put("series_media_id", seriesMediaId)
        .put("lift", lift?.json())
        .put("poster_credit", posterCreditUrl?.let { JSONObject().put("title", posterCredit).put("url", it) })

    companion object {
        // id and title are required, because getString throws JSONException when either is
        // missing, while query defaults to title. If kind is absent, the second id segment is used
        // when it is "tv" or "episode": "local:tv:7" gives "tv", and "local:x" gives "movie".
        // optDouble returns NaN for a missing or non-numeric rating, and the isFinite check turns
        // that into null.
        fun parse(v: JSONObject) = Media(
            id = v.getString("id"), title = v.getString("title"), query = v.optString("query", v.getString("title")),
            year = v.text("year"), overview = v.text("overview"), poster = v.text("poster"),
            kind = v.text("kind") ?: v.getString("id").split(':').getOrNull(1)?.takeIf { it == "tv" || it == "episode" } ?: "movie",
            series = v.number("series")?.toInt(), season = v.number("season")?.toInt(), episode = v.number("episode")?.toInt(),
            original = v.text("original"), backdrop = v.text("backdrop"),
            rating = v.optDouble("rating").takeIf { it.isFinite() },
            genres = v.optJSONArray("genres").strings(),
            runtime = v.number("runtime")?.toInt(),
            sourceUrl = v.text("source_url"),
            posterCredit = v.optJSONObject("poster_credit")?.text("title"),
            posterCreditUrl = v.optJSONObject("poster_credit")?.text("url"),
            catalogReleases = v.optJSONArray("releases")?.objects()?.mapNotNull { it.catalogRelease() }.orEmpty(),
            mediaId = v.text("media_id"), seriesMediaId = v.text("series_media_id"), lift = LiftSource.parse(v.optJSONObject("lift")),
            seriesTitle = v.text("series_title"), seriesOriginal = v.text("series_original"),
            categories = v.optJSONArray("categories").strings(), still = v.text("still"),
        )
    }
}
