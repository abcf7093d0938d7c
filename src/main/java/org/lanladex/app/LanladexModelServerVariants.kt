/*
 * Loads server variants for a media item, merges them with its separately loaded copies, and can
 * poll until one is eligible or the server stops reporting progress. Requests with a profile and
 * play id use the profile's plays resource; otherwise the media variants endpoint is used.
 */
package org.lanladex.app

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import org.json.JSONObject
import org.lanladex.app.LanladexModel.VariantResult

internal suspend fun LanladexModel.serverVariants(media: Media, wait: Boolean, playId: String? = null, registered: Boolean): VariantResult = coroutineScope {
    val mediaId = media.mediaId ?: return@coroutineScope VariantResult(emptyList(), "no_match")
    val playsPath = profile?.let { "/v1/profiles/$it/plays" }
    val copies = async { copies(mediaId) }
    // When waiting, poll every 2 s while the server still reports the variants as queued or running.
    repeat(if (wait) 36 else 1) { attempt ->
        if (attempt > 0) delay(2_000)
        val payload = if (playsPath != null && playId != null) {
            // Only the first attempt for an unregistered play POSTs to create it; later polls read
            // it back.
            if (attempt == 0 && !registered) {
                accounts.call(playsPath, "POST", JSONObject().put("play_id", playId).put("media_id", mediaId).put("segments", true).put("codecs", codecs)) as JSONObject
            } else {
                accounts.call("$playsPath/$playId?segments=true&codecs=$codecs") as JSONObject
            }
        } else {
            accounts.call("/v1/media/$mediaId/variants?segments=true&codecs=$codecs") as JSONObject
        }
        // Entries that either conversion returns null for are dropped.
        val variants = payload.optJSONArray("variants").array().mapNotNull { it.catalogRelease() }.mapNotNull { enabledRelease(it) }
        val all = copies.await() + variants
        // Without wait, this returns after the single attempt whatever the status.
        if (!wait || all.any { eligible(it) }) {
            return@coroutineScope VariantResult(all, payload.text("status") ?: "no_match")
        }
        val status = payload.text("status")
        if (status != "queued" && status != "running") {
            return@coroutineScope VariantResult(all, status ?: "no_match")
        }
    }
    // After 36 attempts (about 70 s of delays), only the copies are returned, still marked
    // running.
    VariantResult(copies.await(), "running")
}
