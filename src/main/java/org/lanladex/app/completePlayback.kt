/*
 * Marks playback completed while holding the engine lock, on the IO dispatcher, so it cannot
 * interleave with other lock holders.
 */
package org.lanladex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

suspend fun completePlayback(model: LanladexModel, completed: PlaySelection?) {
    model.engine.withLock {
        withContext(Dispatchers.IO) { markPlaybackCompleted(model, completed) }
    }
}
