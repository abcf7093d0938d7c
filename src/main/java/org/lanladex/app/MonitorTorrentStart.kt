/*
 * Waits out an automatic torrent start attempt, then moves on if playback never began. The first
 * wait is 15 s for releases with a mapped index and 10 s otherwise, capped by the epoch deadline.
 * Mapped releases then poll torrent stats, pushing the shared epoch deadline forward in 5 s steps
 * from its extension budget while data keeps arriving. If the same epoch and request are still
 * current without a first frame, the attempt is reported and automatic play advances.
 */
package org.lanladex.app

import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun automaticStartupWatch(
    selection: PlaySelection,
    model: LanladexModel,
    epoch: AutomaticPlay,
    lampac: LampacStream?,
    resumeAt: Long,
    request: Long?
): Unit = with(model) {
    val torrentStart = SystemClock.elapsedRealtime()
    val acceleratedTorrent = selection.release.mappedIndex != null
    val millis = if (acceleratedTorrent) 15_000L else 10_000L
    // A deadline 8 s away gives an 8 s wait, and a passed deadline gives none.
    delay(millis.coerceAtMost((epoch.deadline - torrentStart).coerceAtLeast(0L)))
    if (lampac != null && resumeAt > 0L && !firstFrame &&
        (player.videoFormat != null || player.totalBufferedDuration > 0L)
    ) {
        val remaining = (epoch.deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
        delay(10_000L.coerceAtMost(remaining))
    }
    fun canExtend(): Boolean = acceleratedTorrent &&
        automaticPlay === epoch &&
        !firstFrame &&
        request != null &&
        request == releaseRequest &&
        epoch.startupExtensionMs > 0L
    var acceptedBytes = 0L
    var acceptedAt: Long? = null
    while (canExtend()) {
        // Missing stats end the extending.
        val stats = withContext(Dispatchers.IO) { fetchTorrentStats() } ?: break
        val now = SystemClock.elapsedRealtime()
        val accepted = stats.number("accepted") ?: 0L
        val peers = stats.number("peers") ?: 0L
        // Progress counts only when more data was accepted than on the previous check
        if (accepted > acceptedBytes) acceptedAt = now
        acceptedBytes = accepted
        Log.i(
            "LanladexPlayback",
            "torrent_start accepted=$accepted verified=${stats.number("bytes")} " +
                "peers=$peers requests=${stats.number("requests")} " +
                "cached=${stats.number("cached")} " +
                "buffered_ms=${player.totalBufferedDuration}"
        )
        // Growth 18 s ago still counts; with no growth yet, any peer counts until 35 s after
        // start.
        val progressing = acceptedAt?.let { now - it < 20_000L } ?: (peers > 0L && now - torrentStart < 35_000L)
        if (!progressing) break
        val extension = 5_000L.coerceAtMost(epoch.startupExtensionMs)
        epoch.startupExtensionMs -= extension
        epoch.deadline += extension
        delay(extension)
    }
    val stable = automaticPlay === epoch &&
        !firstFrame &&
        request != null &&
        request == releaseRequest
    if (stable) {
        reportAttempt(true)
        observeStartup(selection.release, 60_000L)
        advanceAutomatic(epoch)
    }
}
