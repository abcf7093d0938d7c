/*
 * Looks up tracker versions of a media item and merges them into the model.
 */
package org.lanladex.app

suspend fun followVariantDiscoveryInner(model: LanladexModel, media: Media, previousSource: String) {
    val versions = model.rutrackerVersions(media)
    model.mergeOffered(media, previousSource, versions)
}
