/*
 * Returns the id of the first offered public torrent already in torrentCache under its mapped hash
 * and index, or null if none qualifies.
 */
package org.lanladex.app

internal fun cachedReleaseId(
    offered: List<Release>,
    saved: History,
    model: LanladexModel
) = offered.firstOrNull {
    val hash = it.mappedHash
    val index = it.mappedIndex
    it.isTorrent &&
        !it.privateSource &&
        hash != null &&
        index != null &&
        (saved.editionId == null || saved.editionId == it.editionId) &&
        (saved.release == null || saved.release == "$hash:$index") &&
        model.torrentCache.contains(hash, index)
}?.id
