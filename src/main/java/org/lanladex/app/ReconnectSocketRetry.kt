/*
 * Schedules one socket reconnect, refreshing pairs after an expired session or sleeping with
 * backoff otherwise.
 */
package org.lanladex.app

import java.io.IOException
import kotlinx.coroutines.delay

internal class ReconnectSocketRetry(
    private val sessionExpired: Boolean,
    private val model: LanladexModel,
    private val generation: Long,
) {
    suspend operator fun invoke() {
    if (sessionExpired) {
        try {
            model.updatePairs()
        } catch (_: IOException) {
        }
        if (model.loggedIn && !model.accounts.connected) {
            model.clearAccount()
            return
        }
    } else {
        // Doubling backoff, capped at 5 s
        val delayMillis = model.remoteRetryDelayMs
        // Sleeps the old delay and stores the doubled one: 4000 waits 4 s and stores 5000.
        model.remoteRetryDelayMs = (delayMillis shl 1).coerceAtMost(5_000L)
        delay(delayMillis)
    }
    // A newer socket generation makes this attempt stale, so it stops.
    if (model.loggedIn && generation == model.socketGeneration) {
        model.socketRetry = null
        model.reconnectSocket()
    }
    }
}
