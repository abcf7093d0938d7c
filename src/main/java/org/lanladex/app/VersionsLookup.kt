/*
 * Gathers version data for one media item: three lookups start concurrently while serverOptions
 * runs inline, then serverOptions runs again with both flags true, only if no lookups returned
 * versions, no release is eligible and the status is running or queued.
 */
package org.lanladex.app

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

internal suspend fun LanladexModel.variantLookup(
    media: Media,
    playId: String?,
): Triple<LanladexModel.VariantResult, List<Release>, JSONObject?> = coroutineScope {
    val model = this@variantLookup
    val liftDeferred = async { model.liftVersion(media) }
    val lampacDeferred = async { model.lampacRelease(media) }
    val playbackDeferred = async { model.playbackPreferences(media) }
    var variantResult = model.serverOptions(media, playId, false)
    val hlsVersions = listOfNotNull(liftDeferred.await(), lampacDeferred.await())
    // Awaiting both lookups first means a retry waits for every other version source to come back
    // empty.
    if (
        hlsVersions.isEmpty() &&
        variantResult.releases.none { model.eligible(it) } &&
        variantResult.status in setOf("running", "queued")
    ) {
        variantResult = model.serverOptions(media, playId, true, true)
    }
    val playbackPrefs = playbackDeferred.await()
    Triple(variantResult, hlsVersions, playbackPrefs)
}
