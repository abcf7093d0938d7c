/*
 * Holds a snapshot of remote playback state, with display fields derived from its media.
 */
package org.lanladex.app

import android.os.SystemClock

data class RemotePlayback(
    val itemId: String,
    val media: Media? = null,
    val playing: Boolean? = null,
    val position: Long = 0,
    val duration: Long? = null,
    val updatedAt: Long = SystemClock.elapsedRealtime(),
) {
    val title: String? get() = media?.seriesTitle ?: media?.title
    val artwork: String? get() = media?.backdrop ?: media?.poster

    /**
     * True when there is no artwork, or for an episode that lacks its label even if it has a
     * poster.
     */
    val needsDetails: Boolean get() = artwork == null || media?.kind == "episode" && media.episodeLabel == null
}
