/*
 * Holds one playback history record for a media item and converts it to and from JSON for storage.
 */
package org.lanladex.app

import org.json.JSONException
import org.json.JSONObject

data class History(
    val media: Media,
    val position: Long,
    val duration: Long?,
    val watched: Boolean,
    val release: String?,
    val file: Int?,
    val revision: Long?,
    val pending: Boolean,
    val editionId: String? = null,
    val updatedAt: Long? = null,
    val coverage: PlaybackCoverage? = null,
) {
    val unlinkedRecord: Boolean get() = media.mediaId == null && media.id.startsWith("release:") || media.kind == "episode" && media.seriesMediaId == null && media.series == null
    /**
     * True only with a positive duration and fewer than 120_000 left. For example, a duration of
     * 3_600_000 and a position of 3_500_000 leave 100_000, so it is true.
     */
    val nearEnd: Boolean get() = duration?.let { it > 0 && it - position < 120_000 } == true

    /**
     * updatedAt is never written here. parse leaves it null, and HistoryStore fills it in from the
     * row's updated column.
     */
    fun json(): JSONObject = JSONObject()
        .put("media", media.json()).put("position", position).put("duration", duration).put("watched", watched)
        .put("release", release).put("file", file).put("revision", revision).put("pending", pending)
        .put("edition_id", editionId).put("coverage", coverage?.json())

    companion object {
        @Throws(JSONException::class)
        fun parse(v: JSONObject) = History(
            Media.parse(v.getJSONObject("media")), v.getLong("position"), v.number("duration"),
            v.getBoolean("watched"), v.text("release"), v.number("file")?.toInt(), v.number("revision"),
            v.optBoolean("pending"), v.text("edition_id"), coverage = v.optJSONObject("coverage")?.let(PlaybackCoverage::parse),
        )
    }
}
