/*
 * Posts report objects queued as a JSON array in prefs under key to the profile's play-events
 * endpoint, 20 at a time, removing each sent batch before taking the next.
 */
package org.lanladex.app

import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun flushReports(model: LanladexModel, key: String, id: String) {
    if (key != model.reportKey()) return
    var batch = objects(JSONArray(model.prefs.getString(key, "[]"))).take(20)
    while (batch.isNotEmpty()) {
        try {
            model.accounts.call(
                "/v1/profiles/$id/play-events",
                "POST",
                JSONObject().put("attempts", JSONArray(batch)),
            )
        } catch (e: IOException) {
            // An IOException ends the flush with the queue untouched.
            return
        }
        // Drop only the queued entries that were sent unchanged.
        val sent = batch.associateBy { text(it, "attempt_id") }.mapValues { it.value.toString() }
        val kept =
            objects(JSONArray(model.prefs.getString(key, "[]"))).filterNot {
                sent[text(it, "attempt_id")] == it.toString()
            }
        model.prefs.edit().putString(key, JSONArray(kept).toString()).apply()
        // Stop if the report key changed while sending.
        if (key != model.reportKey()) return
        batch = objects(JSONArray(model.prefs.getString(key, "[]"))).take(20)
    }
}
