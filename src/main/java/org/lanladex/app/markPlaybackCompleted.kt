/*
 * Marks a finished selection through the native layer, then drops its resume cache entry; a null
 * selection does nothing.
 */
package org.lanladex.app

import java.io.IOException

suspend fun markPlaybackCompleted(model: LanladexModel, selection: PlaySelection?) {
    selection?.let {
        // Any failure here is discarded so cache removal still runs.
        runCatching { model.native.markFinished(it.hash) }
        try {
            model.torrentCache.remove(it.hash, it.file)
        } catch (e: IOException) {
            // A resume cache entry that cannot be removed is left in place.
        }
    }
}
