/*
 * Cleans caches and returns native.clean's result plus the torrent cache's byte count.
 */
package org.lanladex.app

import android.app.Application

internal fun LanladexModel.clearTemporaryCache(all: Boolean, app: Application): Long {
    val model = this
    // Clearing first means torrentCache.bytes is read after the clear when all is true.
    if (all) model.torrentCache.clear()
    return model.native.clean(all) + model.torrentCache.bytes
}
