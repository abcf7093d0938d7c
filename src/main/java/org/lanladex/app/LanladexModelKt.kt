/*
 * Holds the set of browsing screens and formats milliseconds as minutes:seconds, so 75000 gives
 * 01:15.
 */
@file:JvmName("LanladexModelKt")

package org.lanladex.app

import org.json.JSONObject

val browseScreens = setOf(
    Screen.HOME, Screen.MOVIES, Screen.SERIES, Screen.ANIMATION,
    Screen.TV_SHOW, Screen.REALITY, Screen.SEARCH,
)

fun timeLabel(ms: Long): String {
    val totalSeconds = ms.coerceAtLeast(0) / 1_000
    return "%02d:%02d".format(totalSeconds / 60, totalSeconds % 60)
}

internal fun JSONObject.popularCandidates(): List<Media> = arrayAt("items").mapNotNull(JSONObject::toMedia)
internal fun JSONObject.popularSeriesCandidates(): List<Media> = arrayAt("series").mapNotNull(JSONObject::toMedia)
