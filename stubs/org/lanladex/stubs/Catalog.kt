/*
 * Stands in for the media service's catalogue database: reads stubs/catalog.json (accounts with
 * passwords, categories and genres, and a dozen films and series with seasons, episodes, ratings
 * and releases of each kind) and answers the lookups and filters the media API stand-in needs.
 * Titles are kept in the file's order, which is their popularity.
 */
package org.lanladex.stubs

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class Catalog(private val data: JSONObject) {
    val pageSize: Int = data.optInt("page_size", 20)
    val accessTokenTtlMs: Long = data.optLong("access_token_ttl_s", 3600) * 1000
    val accounts: List<JSONObject> = data.getJSONArray("accounts").objectList()
    val categories: JSONArray = data.getJSONArray("categories")
    val titles: List<JSONObject> = data.getJSONArray("titles").objectList()

    /** Every episode of every series, each with its series beside it. */
    val episodes: List<Pair<JSONObject, JSONObject>> = titles.flatMap { series ->
        series.optJSONArray("seasons").objectList().flatMap { season ->
            season.optJSONArray("episodes").objectList().map { episode -> series to episode }
        }
    }

    /** A title or an episode by its catalogue id ("tmdb:movie:603") or its media_id. */
    fun item(key: String): JSONObject? =
        titles.firstOrNull { it.optString("id") == key || it.optString("media_id") == key }
            ?: episodes.firstOrNull { (_, episode) -> episode.optString("id") == key || episode.optString("media_id") == key }?.second

    /**
     * The Media of a title or an episode by its key (as item()), as the media API answers it: an
     * episode comes as an episode of its series (kind, series, season, series_media_id, series_title).
     */
    fun media(key: String): JSONObject? {
        val item = item(key) ?: return null
        val series = episodes.firstOrNull { it.second === item }?.first ?: return Catalog.media(item)
        val season = series.optJSONArray("seasons").objectList().first { season -> season.optJSONArray("episodes").objectList().any { it === item } }.getInt("season")
        val number = item.getInt("episode")
        return JSONObject().put("id", item.getString("id")).put("media_id", item.opt("media_id"))
            .put("title", "${series.optString("title")} · ${item.optString("title")}")
            .put("query", "%s S%02dE%02d".format(series.optString("original").ifEmpty { series.optString("title") }, season, number))
            .put("kind", "episode").put("series", series.optString("id").substringAfterLast(':').toIntOrNull())
            .put("season", season).put("episode", number).put("series_media_id", series.opt("media_id"))
            .put("series_title", series.opt("title")).put("series_original", series.opt("original"))
            .put("still", item.opt("still")).put("overview", item.opt("overview")).put("runtime", item.opt("runtime"))
    }

    /** The series and its season [number], for a series named by source and the number after the id's last colon. */
    fun season(source: String, seriesNumber: String, number: Int): Pair<JSONObject, JSONObject>? {
        val series = titles.firstOrNull {
            it.optString("kind") == "tv" && it.optString("id").substringBefore(':') == source &&
                it.optString("id").substringAfterLast(':') == seriesNumber
        } ?: return null
        val season = series.optJSONArray("seasons").objectList().firstOrNull { it.optInt("season") == number } ?: return null
        return series to season
    }

    /**
     * True when [title] belongs to [filter]: a kind ("movie", "tv"), a category id of its categories,
     * or a genre id whose label is among its genres.
     */
    fun belongs(title: JSONObject, filter: String): Boolean {
        if (title.optString("kind") == filter || filter in title.optJSONArray("categories").stringList()) return true
        val label = categories.objectList().firstOrNull { it.optString("id") == filter }?.optString("label") ?: return false
        return label in title.optJSONArray("genres").stringList()
    }

    /** The words of a text, lowercased: letters and digits only. */
    fun words(text: String): List<String> = Regex("[\\p{L}\\p{N}]+").findAll(text.lowercase()).map { it.value }.toList()

    /** True when every word of [query] starts a word of the title's names (title, original, query) or is its year. */
    fun found(title: JSONObject, query: String): Boolean {
        val own = words(listOf("title", "original", "query", "year").joinToString(" ") { title.optString(it) })
        val asked = words(query)
        return asked.isNotEmpty() && asked.all { word -> own.any { it.startsWith(word) } }
    }

    companion object {
        /** The keys the app reads as a Media object (Media.parse); the rest of a title is the stand-in's own. */
        val MEDIA_KEYS = listOf(
            "id", "title", "query", "year", "overview", "poster", "kind", "series", "season", "episode", "original",
            "backdrop", "rating", "genres", "runtime", "source_url", "poster_credit", "releases", "media_id",
            "series_media_id", "lift", "series_title", "series_original", "categories", "still",
        )

        fun load(file: File): Catalog = Catalog(JSONObject(file.readText()))

        /** The Media view of a title: only the keys Media.parse reads. */
        fun media(title: JSONObject): JSONObject = JSONObject().also { out ->
            MEDIA_KEYS.forEach { key -> title.opt(key)?.let { out.put(key, it) } }
        }
    }
}

fun JSONArray?.objectList(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

fun JSONArray?.stringList(): List<String> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optString(it).takeIf(String::isNotEmpty) }
