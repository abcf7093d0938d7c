/*
 * Fetches series details for a media item, merges them into the shown details, then picks and
 * loads a season.
 */
package org.lanladex.app

import java.io.IOException
import org.json.JSONObject

internal suspend fun LanladexModel.titleDetails(media: Media, resume: Media?) {
        val detailed = media.mediaId?.let {
            try {
                accounts.call("/v1/media/$it/series") as JSONObject
            } catch (e: IOException) {
                null
            }
        }
        // Drops the result if the user moved to another item or screen during the request.
        if (details != media || screen != Screen.MEDIA) return
        detailed?.let {
            val parsed = Media.parse(it)
            // Missing fields keep the current values, except id and title.
            val enriched = media.copy(
                id = parsed.id,
                title = parsed.title,
                year = parsed.year ?: media.year,
                poster = parsed.poster ?: media.poster,
                original = parsed.original ?: media.original,
                mediaId = parsed.mediaId ?: media.mediaId
            )
            details = enriched
            if (enriched.id != media.id) loadTrailer(enriched)
            resumeRow(enriched)?.media?.season?.let { activeSeason = it }
            seasonNumbers = detailed.optJSONArray("seasons")?.let { array ->
                (0 until array.length()).map { array.getInt(it) }
            }.orEmpty()
        }
        // With seasons 2 and 3 and active season 1, season 2 loads.
        if (seasonNumbers.isNotEmpty() && activeSeason !in seasonNumbers) {
            activeSeason = seasonNumbers.first()
        }
        season(activeSeason, resume)
}
