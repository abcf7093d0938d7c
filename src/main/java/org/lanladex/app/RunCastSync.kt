/*
 * Reconnects and probes the TV, then clears the cast syncing flag after 3.5 s.
 */
package org.lanladex.app

import kotlinx.coroutines.delay

internal suspend fun LanladexModel.runCastSync() {
    delay(750L)
    if (socket == null) reconnectSocket()
    probeTv()
    delay(2_750L)
    syncingCastPlayback = false
}
