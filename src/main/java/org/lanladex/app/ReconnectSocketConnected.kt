/*
 * Marks the remote connected for the current socket generation and resets the retry backoff to 500
 * ms.
 */
package org.lanladex.app

internal fun reconnectSocketConnected(
    model: LanladexModel,
    generation: Long,
) {
    if (generation != model.socketGeneration) return
    model.remoteRetryDelayMs = 500L
    model.connectedToRemote = true
    model.refreshPairs()
    model.sendState()
    model.probeTv()
}
