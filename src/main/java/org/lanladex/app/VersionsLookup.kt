/*
 * Gathers version data for one media item: three lookups start concurrently while serverOptions
 * runs inline, then serverOptions runs again with both flags true, only if no lookups returned
 * versions, no release is eligible and the status is running or queued.
 */
package org.lanladex.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal suspend fun CoroutineScope.versionsLookup(
    model: LanladexModel,
    media: Ref.ObjectRef<Media>,
    playId: String,
): Triple<LanladexModel.VariantResult, List<Release>, JSONObject> {
    val kinoDeferred = async { model.liftVersion(media.element) }
    val lampacDeferred = async { lampac(model, media) }
    val playbackDeferred = async { model.playbackPreferences(media.element) }
    var variantResult = model.serverOptions(media.element, playId, false)
    val lampacVersions = listOfNotNull(kinoDeferred.await(), lampacDeferred.await())
    // Awaiting both lookups first means a retry waits for every other version source to come back
    // empty.
    if (
        lampacVersions.isEmpty() &&
        variantResult.releases.none { model.eligible(it) } &&
        variantResult.status in setOf("running", "queued")
    ) {
        variantResult = model.serverOptions(media.element, playId, true, true)
    }
    val playbackPrefs = playbackDeferred.await()
    return Triple(variantResult, lampacVersions, playbackPrefs)
}
