/*
 * Reports how many bytes are ready for playback by adding the native stream cache to the resume
 * cache.
 */
package org.lanladex.app

import android.util.Log
import org.json.JSONObject

suspend fun readStreamBuffer(
    model: LanladexModel,
    length: Long,
    playhead: Long,
    playerBuffer: Long,
): Result<Long> = runCatching {
    // The state is read before the second call.
    val state = NativeBridge.invoke(7) as JSONObject
    NativeBridge.invoke(3, length.toString(), playhead)
    val streamCache = state.getLong("cached")
    val resumeCache = model.torrentCache.bytes
    val readyBytes = streamCache + resumeCache
    // playerBuffer is only logged.
    Log.d(
        "LanladexPlayback",
        "stream_cache_bytes=$streamCache resume_cache_bytes=$resumeCache buffered_ms=$playerBuffer",
    )
    readyBytes
}
