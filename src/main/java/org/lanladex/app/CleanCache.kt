/*
 * Cleans caches and returns native.clean's result plus the torrent cache's byte count.
 */
package org.lanladex.app

import android.app.Application

internal fun LanladexModel.clearTemporaryCache(all: Boolean, app: Application): Long {
    // Clearing first means torrentCache.bytes is read after the clear when all is true.
    if (all) torrentCache.clear()
    return native.clean(all) + torrentCache.bytes
}
