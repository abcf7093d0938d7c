/*
 * Cleans caches and returns native.clean's result plus the torrent cache's byte count.
 */
package org.lanladex.app

private fun cleanCache(model: LanladexModel, all: Boolean): Long {
    // Clearing first means torrentCache.bytes is read after the clear when all is true.
    if (all) model.torrentCache.clear()
    return model.native.clean(all) + model.torrentCache.bytes
}
