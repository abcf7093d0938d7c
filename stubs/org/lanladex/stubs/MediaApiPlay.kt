/*
 * Stands in for the media API's release and stream calls (added to MediaApi through its routes),
 * read from stubs/catalog.json for a title or episode named by its media_id or id:
 * - plays (POST /v1/profiles/{p}/plays registers {play_id, media_id}; GET …/plays/{play_id} reads it
 *   back) and variants (GET /v1/media/{id}/variants): {status, variants}, the item's release rows
 *   whose providers the account's source policy enables; the stand-in's discovery is over at once,
 *   so the status is "ready" ("no_match" for an item without rows);
 * - a variant's metadata (GET /v1/media/{id}/variants/{release}/metadata): the row's provider and,
 *   for a torrent row, its public torrent (base64 of the metainfo Metainfo.release makes of the
 *   data's rows with the row's info hash);
 * - variant impressions (POST, ignored as the app ignores the answer), assets (GET …/assets: the
 *   item's server copies), the Lift target (GET …/lift: {lift}) and the Lampac descriptor
 *   (GET …/lampac?max_height=: {lampac}, the tallest of the descriptor and its "qualities" within
 *   the limit, 0 for none); an item without one, or with none within the limit, is 404;
 * - playback preferences (GET/PUT /v1/profiles/{p}/playback-preferences/{media_id}), kept in
 *   MediaStreams.preferences: GET answers {source?, audio?} ({} when none); PUT {type: "source",
 *   source} or {type: "audio", audio: {name, language} | null} sets one, unless if_unset is true and
 *   it is set already, and answers them all.
 * (The cloud position, GET /v1/profiles/{p}/progress/{identity}, is MediaApiHistory.kt's.)
 * A profile of another account is 404.
 */
package org.lanladex.stubs

import java.util.Base64
import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

internal fun MediaApi.playRoute(call: StubRequest): MockResponse? {
    val s = call.segments
    return when {
        call.matches("v1", "profiles", "*", "plays") -> post(call) {
            signed(call) { session ->
                foreignProfile(session, s[2]) ?: run {
                    val body = call.json() ?: return@run failure(400, "the body is not a JSON object")
                    val playId = body.optString("play_id").takeIf { runCatching { UUID.fromString(it) }.isSuccess }
                        ?: return@run failure(400, "play_id must be a UUID")
                    val mediaId = body.optString("media_id").ifEmpty { return@run failure(400, "media_id is missing") }
                    streams.plays[playId] = MediaStreams.Play(s[2], mediaId)
                    variants(mediaId, session)
                }
            }
        }
        call.matches("v1", "profiles", "*", "plays", "*") -> get(call) {
            signed(call) { session ->
                foreignProfile(session, s[2]) ?: streams.plays[s[4]]?.takeIf { it.profile == s[2] }
                    ?.let { variants(it.mediaId, session) } ?: failure(404, "no play ${s[4]}")
            }
        }
        call.matches("v1", "media", "*", "variants") -> get(call) { signed(call) { variants(s[2], it) } }
        call.matches("v1", "media", "*", "variants", "*", "metadata") -> get(call) {
            signed(call) {
                val row = rows(s[2]).firstOrNull { row -> row.optString("id") == s[4] }
                    ?: return@signed failure(404, "no variant ${s[4]} of ${s[2]}")
                val torrent = row.optString("info_hash").takeIf { it.isNotEmpty() }?.let { Metainfo.release(catalog, it.lowercase()) }
                json(JSONObject().put("provider", row.opt("metadata_provider")).put("torrent", torrent?.let { Base64.getEncoder().encodeToString(it) }))
            }
        }
        call.matches("v1", "media", "*", "variant-impressions") -> post(call) { signed(call) { done() } }
        call.matches("v1", "media", "*", "assets") -> get(call) {
            signed(call) { json(catalog.item(s[2])?.optJSONArray("assets") ?: JSONArray()) }
        }
        call.matches("v1", "media", "*", "lift") -> get(call) {
            signed(call) { catalog.item(s[2])?.optJSONObject("lift")?.let { json(JSONObject().put("lift", it)) } ?: failure(404, "no lift for ${s[2]}") }
        }
        call.matches("v1", "media", "*", "lampac") -> get(call) {
            signed(call) {
                val lampac = catalog.item(s[2])?.optJSONObject("lampac") ?: return@signed failure(404, "no lampac for ${s[2]}")
                val limit = call.param("max_height")?.toIntOrNull() ?: 0
                val fit = (listOf(lampac) + lampac.optJSONArray("qualities").objectList())
                    .filter { limit <= 0 || it.optInt("height") <= limit }.maxByOrNull { it.optInt("height") }
                    ?: return@signed failure(404, "no lampac stream of ${s[2]} within ${limit}p")
                json(JSONObject().put("lampac", JSONObject(lampac.toString()).apply { remove("qualities") }
                    .put("url", fit.opt("url")).put("format", fit.opt("format")).put("height", fit.opt("height"))))
            }
        }
        call.matches("v1", "profiles", "*", "playback-preferences", "*") -> signed(call) { session ->
            val key = "${s[2]}/${s[4]}"
            foreignProfile(session, s[2]) ?: when (call.method) {
                "GET" -> json(streams.preferences[key] ?: JSONObject())
                "PUT" -> {
                    val body = call.json() ?: return@signed failure(400, "the body is not a JSON object")
                    val type = body.optString("type")
                    val value = when (type) {
                        "source" -> body.optString("source").ifEmpty { return@signed failure(400, "source is missing") }
                        "audio" -> if (body.has("audio")) body.get("audio") else return@signed failure(400, "audio is missing")
                        else -> return@signed failure(400, "unknown type '$type'")
                    }
                    val kept = streams.preferences.getOrPut(key) { JSONObject() }
                    if (!(body.optBoolean("if_unset") && kept.has(type))) kept.put(type, value)
                    json(kept)
                }
                else -> failure(405, "${call.method} is not served on ${call.path}")
            }
        }
        else -> null
    }
}

/** The release rows of a title or an episode. */
private fun MediaApi.rows(mediaId: String): List<JSONObject> = catalog.item(mediaId)?.optJSONArray("releases").objectList()

private fun MediaApi.variants(mediaId: String, session: MediaApi.Session): MockResponse {
    val enabled = session.device.account.sources
    val rows = rows(mediaId).filter { row -> row.optJSONArray("providers").stringList().any { it in enabled } }
    return json(JSONObject().put("status", if (rows.isEmpty()) "no_match" else "ready").put("variants", JSONArray(rows)))
}
