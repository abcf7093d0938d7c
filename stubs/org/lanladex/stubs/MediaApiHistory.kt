/*
 * Stands in for the media API's watch history, cloud progress and play reports of a profile (added
 * to MediaApi through its routes). The positions live in MediaStreams.saved by "{profile}/{identity}"
 * ({revision, position_ms, duration_ms, watched, edition_id, updated_at_ms, coverage}: what this
 * profile's devices saved, or a test as another device); the rest of the state is MediaHistory's.
 * - history (GET /v1/profiles/{p}/history): one row per saved position, newest first: the
 *   catalogue item's Media fields (or, for an item outside the catalogue, its identity and the
 *   title its playback session named) with position_ms, duration_ms, watched, revision, edition_id
 *   and updated_at_ms;
 * - progress (GET …/progress/{identity}): the saved row; nothing saved is 404 ("no cloud position");
 * - playback sessions (POST …/playback-sessions {item_id, title, expected_revision, claim_id?}):
 *   {session_id, revision} at the item's revision (0 when nothing is saved); an expected_revision
 *   that is not the item's revision is 409;
 * - progress (PUT …/progress/{identity} {session_id, sequence, position_ms, duration_ms?, watched,
 *   edition_id?, coverage?}) through a session of that item: the row at the next revision, answered
 *   {revision, watched}; when the item was saved by another session since this one's last write, or
 *   the sequence is not past the session's last, it is 409 and the saved row stays;
 * - links (PUT …/history/{history id}/link {revision, media_id}): the row of an item outside the
 *   catalogue moves to the catalogue item media_id at the next revision; a revision that is not the
 *   row's is 409, an unknown row or media id 404;
 * - play reports (POST …/play-events {attempts:[…]}): every record received is kept in arrival order.
 * While unreachable is set, each of these answers 503, as a server that cannot be reached.
 * A profile of another account is 404.
 */
package org.lanladex.stubs

import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

class MediaHistory {
    /** A playback session: the item it writes, the revision of its last write (or the one it opened at) and its last sequence. */
    class Session(val profile: String, val item: String, var revision: Long, var sequence: Long = -1)

    val sessions = HashMap<String, Session>()
    /** Titles the sessions named, by "{profile}/{identity}", for items outside the catalogue. */
    val titles = HashMap<String, String>()
    /** Play reports received, by profile, each record as sent. */
    val reports = HashMap<String, MutableList<JSONObject>>()
    var unreachable = false
}

internal fun MediaApi.historyRoute(call: StubRequest): MockResponse? {
    val s = call.segments
    val paths = listOf(listOf("history"), listOf("progress", "*"), listOf("playback-sessions"), listOf("history", "*", "link"), listOf("play-events"))
    if (paths.none { call.matches("v1", "profiles", "*", *it.toTypedArray()) }) return null
    if (history.unreachable) return failure(503, "unreachable")
    return signed(call) { session ->
        if (session.device.account.profiles.none { it.optString("id") == s[2] }) return@signed failure(404, "no such profile: ${s[2]}")
        when {
            call.matches("v1", "profiles", "*", "history") -> get(call) { rows(s[2]) }
            call.matches("v1", "profiles", "*", "progress", "*") -> when (call.method) {
                "GET" -> streams.saved["${s[2]}/${s[4]}"]?.let { json(it) } ?: failure(404, "no progress of ${s[4]}")
                "PUT" -> progress(call, s[2], s[4])
                else -> failure(405, "${call.method} is not served on ${call.path}")
            }
            call.matches("v1", "profiles", "*", "playback-sessions") -> post(call) { session(call, s[2]) }
            call.matches("v1", "profiles", "*", "play-events") -> post(call) { reports(call, s[2]) }
            call.method == "PUT" -> link(call, s[2], s[4])
            else -> failure(405, "${call.method} is not served on ${call.path}")
        }
    }
}

private fun MediaApi.rows(profile: String): MockResponse {
    val rows = streams.saved.entries.filter { it.key.substringBefore('/') == profile }.map { (key, saved) ->
        val identity = key.substringAfter('/')
        (catalog.media(identity) ?: JSONObject().put("id", identity).put("title", history.titles[key] ?: identity))
            .put("position_ms", saved.optLong("position_ms"))
            .put("duration_ms", saved.opt("duration_ms"))
            .put("watched", saved.optBoolean("watched"))
            .put("revision", saved.optLong("revision"))
            .put("edition_id", saved.opt("edition_id"))
            .put("updated_at_ms", saved.optLong("updated_at_ms"))
    }
    return json(org.json.JSONArray(rows.sortedByDescending { it.optLong("updated_at_ms") }))
}

/** The revision saved for "{profile}/{identity}", 0 when nothing is. */
private fun MediaApi.revision(key: String): Long = streams.saved[key]?.optLong("revision") ?: 0L

/** A whole number of a JSON body, or null for a double, a string or nothing. */
private fun JSONObject.whole(name: String): Long? = when (val value = opt(name)) {
    is Int -> value.toLong()
    is Long -> value
    else -> null
}

private fun MediaApi.session(call: StubRequest, profile: String): MockResponse {
    val body = call.json() ?: return failure(400, "the body is not a JSON object")
    val item = body.optString("item_id").ifEmpty { return failure(400, "item_id is missing") }
    val expected = body.whole("expected_revision")?.takeIf { it >= 0 } ?: return failure(400, "expected_revision must be a whole number from 0")
    val key = "$profile/$item"
    val current = revision(key)
    if (expected != current) return failure(409, "$item is at revision $current, not $expected")
    body.optString("title").takeIf(String::isNotBlank)?.let { if (catalog.item(item) == null) history.titles[key] = it }
    val id = UUID.randomUUID().toString()
    history.sessions[id] = MediaHistory.Session(profile, item, current)
    return json(JSONObject().put("session_id", id).put("revision", current))
}

private fun MediaApi.progress(call: StubRequest, profile: String, item: String): MockResponse {
    val body = call.json() ?: return failure(400, "the body is not a JSON object")
    val session = history.sessions[body.optString("session_id")]?.takeIf { it.profile == profile }
        ?: return failure(404, "no playback session ${body.optString("session_id")}")
    if (session.item != item) return failure(400, "session ${body.optString("session_id")} writes ${session.item}, not $item")
    val sequence = body.whole("sequence")?.takeIf { it >= 0 } ?: return failure(400, "sequence must be a whole number from 0")
    val position = body.whole("position_ms")?.takeIf { it >= 0 } ?: return failure(400, "position_ms must be a whole number from 0")
    val watched = body.opt("watched") as? Boolean ?: return failure(400, "watched must be a boolean")
    val key = "$profile/$item"
    val current = revision(key)
    if (current != session.revision) return failure(409, "$item was saved at revision $current since this session's ${session.revision}")
    if (sequence <= session.sequence) return failure(409, "sequence $sequence is not past ${session.sequence}")
    val next = current + 1
    streams.saved[key] = JSONObject().put("revision", next).put("position_ms", position).put("duration_ms", body.whole("duration_ms"))
        .put("watched", watched).put("edition_id", body.opt("edition_id")).put("coverage", body.optJSONObject("coverage"))
        .put("updated_at_ms", System.currentTimeMillis())
    session.revision = next
    session.sequence = sequence
    return json(JSONObject().put("revision", next).put("watched", watched))
}

private fun MediaApi.link(call: StubRequest, profile: String, historyId: String): MockResponse {
    val body = call.json() ?: return failure(400, "the body is not a JSON object")
    val key = "$profile/$historyId"
    val row = streams.saved[key] ?: return failure(404, "no history row $historyId")
    val revision = body.whole("revision") ?: return failure(400, "revision must be a whole number")
    if (revision != row.optLong("revision")) return failure(409, "$historyId is at revision ${row.optLong("revision")}, not $revision")
    val mediaId = body.optString("media_id")
    if (catalog.item(mediaId) == null) return failure(404, "no such title: $mediaId")
    val target = "$profile/$mediaId"
    streams.saved[target] = JSONObject(row.toString()).put("revision", maxOf(row.optLong("revision"), revision(target)) + 1)
        .put("updated_at_ms", System.currentTimeMillis())
    streams.saved.remove(key)
    history.titles.remove(key)
    return done()
}

private fun MediaApi.reports(call: StubRequest, profile: String): MockResponse {
    val attempts = call.json()?.optJSONArray("attempts")?.objectList() ?: return failure(400, "attempts is missing")
    if (attempts.any { it.optString("attempt_id").isEmpty() || it.optString("play_id").isEmpty() }) {
        return failure(400, "every attempt needs play_id and attempt_id")
    }
    history.reports.getOrPut(profile) { mutableListOf() } += attempts
    return done()
}
