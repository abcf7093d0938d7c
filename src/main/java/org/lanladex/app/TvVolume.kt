/*
 * Holds a volume level with its bounds and a player flag, written to JSON by json() and parsed
 * back by read(), which returns null for out-of-range data.
 */
package org.lanladex.app

import org.json.JSONObject

data class TvVolume(val level: Int, val min: Int, val max: Int, val player: Boolean) {
    fun json(): JSONObject = JSONObject()
        .put("level", level)
        .put("min", min)
        .put("max", max)
        .put("player", player)

    companion object {
        fun read(json: JSONObject?): TvVolume? {
            if (json == null) return null
            val min = json.optInt("min", -1)
            val level = json.optInt("level", -1)
            val max = json.optInt("max", -1)
            // Missing keys become -1 and fail these checks; for example, min 0, max 100 and level
            // 30 pass, while level 120 gives null.
            return if (min in 0..100 && max <= 100 && max > min && level in min..max) {
                TvVolume(level, min, max, json.optBoolean("player"))
            } else {
                null
            }
        }
    }
}
