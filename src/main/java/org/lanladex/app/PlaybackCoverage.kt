/*
 * Holds the played spans of a timeline and an optional completion marker, and converts them to and
 * from JSON. json and parse mirror each other, with ranges_ms as an array of [start, end] pairs.
 */
package org.lanladex.app

import org.json.JSONArray
import org.json.JSONObject

data class PlaybackCoverage(
    val timeline: String,
    val ranges: List<Pair<Long, Long>>,
    val completion: String? = null,
) {
    /**
     * A null completion makes put drop the key, so parse reads it as absent.
     */
    fun json(): JSONObject = JSONObject()
        .put("timeline", timeline)
        .put("ranges_ms", JSONArray(ranges.map { JSONArray(listOf(it.first, it.second)) }))
        .put("completion", completion)

    companion object {
        // getString and getJSONArray throw JSONException when timeline or ranges_ms is missing.
        fun parse(data: JSONObject): PlaybackCoverage {
            val timeline = data.getString("timeline")
            val ranges = data.getJSONArray("ranges_ms")
            return PlaybackCoverage(
                timeline,
                List(ranges.length()) {
                    ranges.getJSONArray(it).let { item -> item.getLong(0) to item.getLong(1) }
                },
                data.text("completion"),
            )
        }
    }
}
