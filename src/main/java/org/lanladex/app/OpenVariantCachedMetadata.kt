/*
 * Asks the native layer for public metainfo of a release's mapped hash.
 */
package org.lanladex.app

internal fun cachedPublicTorrentMetadata(model: LanladexModel, release: Release, cacheProvider: String) =
        model.native.publicMetainfo(release.mappedHash!!, cacheProvider)
