/*
 * Converts a source (id, optional season and episode) to and from JSON, and parsing rejects data
 * without a positive id.
 */
package org.lanladex.app

import org.json.JSONObject

data class LiftSource(val id: Int, val season: Int?, val episode: Int?) {
    fun json(): JSONObject = JSONObject().put("id", id).put("season", season).put("episode", episode)

    companion object {
        fun parse(data: JSONObject?): LiftSource? {
            if (data == null) return null
            // optInt gives 0 when "id" is missing or not numeric, so such data parses to null.
            val id = data.optInt("id").takeIf { it > 0 } ?: return null
            return LiftSource(id, data.number("season")?.toInt(), data.number("episode")?.toInt())
        }
    }
}
