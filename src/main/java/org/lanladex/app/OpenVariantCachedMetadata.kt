/*
 * Asks the native layer for public metainfo of a release's mapped hash.
 */
package org.lanladex.app

fun openVariantCachedMetadata(model: LanladexModel, release: Release, cacheProvider: String) =
        model.native.publicMetainfo(release.mappedHash, cacheProvider)
