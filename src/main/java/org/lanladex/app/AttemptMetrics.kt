/*
 * Collects figures for one playback attempt. playing() turns play and pause transitions into
 * accumulated played time by remembering when playback began and adding the elapsed span when it
 * stops.
 */
package org.lanladex.app

internal class AttemptMetrics(
    val play: String,
    val id: String,
    val variant: String,
    val started: Long,
    val selection: String,
    val listPosition: Int?,
) {
    var firstFrameMs: Long? = null
    var bufferedMs = 0L
    var playedMs = 0L
    var playingSince: Long? = null

    fun playing(value: Boolean, now: Long) {
        if (value) {
            // Repeated true calls keep the earliest start.
            if (playingSince == null) playingSince = now
        } else {
            playingSince?.let { playedMs += now - it }
            playingSince = null
        }
    }
}
