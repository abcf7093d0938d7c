/*
 * Makes a fixed-code call to the native bridge and returns its result.
 */
package org.lanladex.app

import android.os.SystemClock
import org.json.JSONObject

fun prepareEngineFiles() = NativeBridge.invoke(5)

/*
 * Opens a release through model.native and returns its metadata as JSON. For private sources the
 * tracker torrent is fetched first, and cached reuse is allowed only when cachedMetadata is
 * non-null.
 */
internal fun prepareTorrentMetadata(
    release: Release,
    model: LanladexModel,
    attempt: AutomaticPlay?,
    publicMetainfo: String?,
    cachedMetadata: String?
): JSONObject {
    val privateMetainfo = if (release.privateSource) model.rutracker.torrent(release.source) else null
    // Time left until the attempt's deadline, clamped to 1..9000 ms; e.g. 12 s left gives 9000. It
    // is null without an attempt.
    val timeoutMs = attempt?.let { it.deadline - SystemClock.elapsedRealtime() }?.coerceIn(1L, 9000L)
    return model.native.open(
        release = release,
        torrent = privateMetainfo,
        metadataBudgetMs = timeoutMs,
        publicMetainfo = publicMetainfo,
        cachedMetadata = cachedMetadata != null
    )
}
