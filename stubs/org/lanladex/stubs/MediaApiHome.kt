/*
 * Stands in for the media API's watch history of a profile (GET /v1/profiles/{p}/history, added to
 * MediaApi through its routes), as far as HOME's resume row reads it: one row per position saved for
 * the profile (MediaStreams.saved, "{profile}/{identity}"), each the catalogue item's Media fields
 * with position_ms, duration_ms, watched, revision, edition_id and updated_at_ms, newest first. A
 * profile of another account is 404.
 */
package org.lanladex.stubs

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray

internal fun MediaApi.homeRoute(call: StubRequest): MockResponse? {
    if (!call.matches("v1", "profiles", "*", "history")) return null
    val profile = call.segments[2]
    return get(call) {
        signed(call) { session ->
            if (session.device.account.profiles.none { it.optString("id") == profile }) {
                return@signed failure(404, "no such profile: $profile")
            }
            val rows = streams.saved.entries.filter { it.key.substringBefore('/') == profile }.mapNotNull { (key, saved) ->
                val item = catalog.item(key.substringAfter('/')) ?: return@mapNotNull null
                Catalog.media(item)
                    .put("position_ms", saved.optLong("position_ms"))
                    .put("duration_ms", saved.opt("duration_ms"))
                    .put("watched", saved.optBoolean("watched"))
                    .put("revision", saved.opt("revision"))
                    .put("edition_id", saved.opt("edition_id"))
                    .put("updated_at_ms", saved.optLong("updated_at_ms"))
            }
            json(JSONArray(rows.sortedByDescending { it.optLong("updated_at_ms") }))
        }
    }
}
