/*
 * Merges newly found release variants into the model, from a tracker lookup launched alongside and
 * from repeated server polls while discovery is pending.
 */
package org.lanladex.app

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun LanladexModel.runVariantDiscovery(checkTracker: Boolean, pending: Boolean, media: Media, playId: String?, previousSource: String?): Unit = coroutineScope {
    val model = this@runVariantDiscovery
    var i = 0
    // The tracker lookup runs as a child of this scope, so polling goes on without waiting
    // for it.
    if (checkTracker) launch { model.rutrackerVersions(media).let { model.mergeOffered(media, previousSource, it) } }
    if (!pending) return@coroutineScope
    // Poll the server while discovery is still queued or running, at most 24 times.
    repeat(24) {
        // The wait comes before each request, so 24 polls span at least 60 seconds.
        delay(2_500)
        val response = model.serverOptions(media, playId, false, true)
        model.mergeOffered(media, previousSource, response.releases)
        // Releases are merged before the status check, so the last response is still applied.
        if ((response.status !in setOf("queued", "running")) || i + 1 >= 24) return@coroutineScope
        i++
    }
}
