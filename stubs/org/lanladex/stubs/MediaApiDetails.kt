/*
 * Stands in for the media API's title details and library (added to MediaApi through its routes):
 * the series facts of a series or episode id (GET /v1/media/{id}/series: the series as Media, its
 * season numbers, its finale and, for an episode, that episode's numbers as selected_episode), the
 * public trailer links (GET /v1/catalog/trailer/{source}/{kind}/{number}, from stubs/trailers.json),
 * and each profile's library, kept in memory per MediaApi (so a fresh MediaApi starts empty):
 * bookmarks (PUT/DELETE /v1/profiles/{p}/bookmarks/{key}, PUT bookmark-order), playlists (POST
 * playlists; GET/PUT/DELETE playlists/{id}, where a PUT must carry the current revision or gets
 * 409), GET playlist-membership/{identity}, and GET library (with playlist_summaries=true each
 * playlist is a summary with a preview instead of its items). Bookmarks and playlist items are
 * stored as the catalogue's Media of the key (by id or media_id), or {id, title} for a key the
 * catalogue does not know. Continuing a series (GET /v1/profiles/{p}/series/{id}/continue, with
 * after={episode}) names the episode to play next. A profile of another account is 404.
 */
package org.lanladex.stubs

import java.io.File
import java.util.UUID
import java.util.WeakHashMap
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

/** One profile's library: bookmarks in their order, and playlists in creation order. */
class StubLibrary {
    class Playlist(val id: String, var name: String, var revision: Long, var items: List<JSONObject>) {
        fun json(): JSONObject = JSONObject().put("id", id).put("name", name).put("revision", revision)
            .put("items", JSONArray(items))

        /** The summary the library lists with playlist_summaries=true: the first items only, under preview. */
        fun summary(): JSONObject = JSONObject().put("id", id).put("name", name).put("revision", revision)
            .put("preview", JSONArray(items.take(PREVIEW))).put("item_count", items.size)
    }

    val bookmarks = mutableListOf<JSONObject>()
    val playlists = mutableListOf<Playlist>()

    fun json(summaries: Boolean): JSONObject = JSONObject()
        .put("bookmark_order_supported", true)
        .put("bookmarks", JSONArray(bookmarks))
        .put("playlists", JSONArray(playlists.map { if (summaries) it.summary() else it.json() }))

    companion object {
        const val PREVIEW = 4
    }
}

private val libraries = WeakHashMap<MediaApi, MutableMap<String, StubLibrary>>()

/** The library of [profile] in this MediaApi's state. */
fun MediaApi.library(profile: String): StubLibrary = synchronized(libraries) {
    libraries.getOrPut(this) { HashMap() }.getOrPut(profile) { StubLibrary() }
}

private val trailers: JSONObject by lazy {
    JSONObject(File(Stubs.dir, "trailers.json").readText()).getJSONObject("trailers")
}

internal fun MediaApi.detailsRoute(call: StubRequest): MockResponse? {
    val s = call.segments
    return when {
        call.matches("v1", "media", "*", "series") -> get(call) { signed(call) { series(s[2]) } }
        call.matches("v1", "catalog", "trailer", "*", "*", "*") -> get(call) {
            val id = "${s[3]}:${s[4]}:${s[5]}"
            trailers.optString(id).takeIf(String::isNotEmpty)?.let { json(JSONObject().put("url", it)) } ?: failure(404, "no trailer for $id")
        }
        call.matches("v1", "profiles", "*", "series", "*", "continue") -> get(call) {
            signed(call) { session -> foreignProfile(session, s[2]) ?: continueSeries(s[2], s[4], call.param("after")) }
        }
        s.size >= 4 && s[1] == "profiles" && s[3] in LIBRARY_PATHS ->
            signed(call) { session -> foreignProfile(session, s[2]) ?: libraryCall(call, library(s[2])) }
        else -> null
    }
}

/** A 404 when [profile] is not one of the session's account, else null. */
internal fun foreignProfile(session: MediaApi.Session, profile: String): MockResponse? =
    if (session.device.account.profiles.any { it.optString("id") == profile }) null else failure(404, "no such profile: $profile")

private val LIBRARY_PATHS = setOf("library", "bookmarks", "bookmark-order", "playlists", "playlist-membership")

private fun MediaApi.series(key: String): MockResponse {
    val found = catalog.item(key) ?: return failure(404, "no such title: $key")
    val series = if (found.optString("kind") == "tv") found
    else catalog.episodes.firstOrNull { it.second === found }?.first ?: return failure(404, "$key is not a series")
    val seasons = series.optJSONArray("seasons").objectList()
    val out = Catalog.media(series).put("seasons", JSONArray(seasons.map { it.getInt("season") }))
    seasons.lastOrNull()?.let { last ->
        last.optJSONArray("episodes").objectList().lastOrNull()?.let {
            out.put("finale", JSONObject().put("season", last.getInt("season")).put("episode", it.getInt("episode")))
        }
    }
    if (found !== series) {
        val season = seasons.first { season -> season.optJSONArray("episodes").objectList().any { it === found } }
        out.put("selected_episode", JSONObject().put("season", season.getInt("season")).put("episode", found.getInt("episode")))
    }
    return json(out)
}

/**
 * The episode to play next in [seriesKey] for [profile], as Media: the one after [after] when given;
 * otherwise the last episode with a saved position (MediaStreams.saved) if it is not watched, the
 * one after it if it is, or the first episode. Past the finale the answer is JSON null.
 */
private fun MediaApi.continueSeries(profile: String, seriesKey: String, after: String?): MockResponse {
    val series = catalog.item(seriesKey)?.takeIf { it.optString("kind") == "tv" } ?: return failure(404, "no such series: $seriesKey")
    val episodes = catalog.episodes.filter { it.first === series }.map { it.second }
    val saved = { episode: JSONObject -> streams.saved["$profile/${episode.optString("media_id")}"] ?: streams.saved["$profile/${episode.optString("id")}"] }
    val index = if (after != null) {
        episodes.indexOfFirst { it.isKey(after) }.takeIf { it >= 0 }?.plus(1) ?: return failure(404, "$after is not an episode of $seriesKey")
    } else {
        val last = episodes.indexOfLast { saved(it) != null }
        if (last < 0) 0 else if (saved(episodes[last])!!.optBoolean("watched")) last + 1 else last
    }
    val episode = episodes.getOrNull(index) ?: return json(JSONObject.NULL)
    return json(catalog.media(episode.getString("id"))!!)
}

/** The stored form of a bookmark or playlist item: the catalogue's Media of [key], else {id, title}. */
private fun MediaApi.entry(key: String, title: String): JSONObject =
    catalog.media(key) ?: JSONObject().put("id", key).put("title", title)

private fun JSONObject.isKey(key: String) = optString("id") == key || optString("media_id") == key

private fun MediaApi.libraryCall(call: StubRequest, library: StubLibrary): MockResponse {
    val s = call.segments
    return when {
        call.matches("v1", "profiles", "*", "library") ->
            get(call) { json(library.json(call.param("playlist_summaries") == "true")) }
        call.matches("v1", "profiles", "*", "bookmark-order") -> put(call) {
            val order = call.json()?.optJSONArray("items")?.stringList() ?: return@put failure(400, "items is missing")
            // Listed keys first in the given order; bookmarks not listed keep their order after them.
            val place = { entry: JSONObject -> order.indexOfFirst { entry.isKey(it) }.let { if (it < 0) Int.MAX_VALUE else it } }
            val sorted = library.bookmarks.sortedBy(place)
            library.bookmarks.clear()
            library.bookmarks += sorted
            done()
        }
        call.matches("v1", "profiles", "*", "bookmarks", "*") -> when (call.method) {
            "PUT" -> {
                val body = call.json() ?: return failure(400, "the body is not a JSON object")
                if (library.bookmarks.none { it.isKey(s[4]) }) library.bookmarks += entry(s[4], body.optString("title"))
                done()
            }
            "DELETE" -> if (library.bookmarks.removeAll { it.isKey(s[4]) }) done() else failure(404, "no bookmark ${s[4]}")
            else -> failure(405, "${call.method} is not served on ${call.path}")
        }
        call.matches("v1", "profiles", "*", "playlists") -> post(call) {
            val name = call.json()?.optString("name")?.trim().orEmpty()
            if (name.isEmpty()) return@post failure(400, "Не указано название плейлиста.")
            val playlist = StubLibrary.Playlist(UUID.randomUUID().toString(), name, 0, emptyList())
            library.playlists += playlist
            json(playlist.json())
        }
        call.matches("v1", "profiles", "*", "playlists", "*") -> {
            val playlist = library.playlists.firstOrNull { it.id == s[4] } ?: return failure(404, "no playlist ${s[4]}")
            when (call.method) {
                "GET" -> json(playlist.json())
                "PUT" -> {
                    val body = call.json() ?: return failure(400, "the body is not a JSON object")
                    // An edit made from an older copy conflicts.
                    if (body.optLong("revision", -1) != playlist.revision) return failure(409, "the playlist has changed")
                    playlist.name = body.optString("name").trim().ifEmpty { return failure(400, "Не указано название плейлиста.") }
                    playlist.items = body.optJSONArray("items").objectList().map { entry(it.optString("id"), it.optString("title")) }
                        .distinctBy { it.optString("id") }
                    playlist.revision++
                    done()
                }
                "DELETE" -> {
                    library.playlists.remove(playlist)
                    done()
                }
                else -> failure(405, "${call.method} is not served on ${call.path}")
            }
        }
        call.matches("v1", "profiles", "*", "playlist-membership", "*") -> get(call) {
            json(JSONArray(library.playlists.filter { playlist -> playlist.items.any { it.isKey(s[4]) } }.map { it.id }))
        }
        else -> failure(404, "no such path: ${call.path}")
    }
}

private fun put(call: StubRequest, answer: () -> MockResponse) =
    if (call.method == "PUT") answer() else failure(405, "${call.method} is not served on ${call.path}")
