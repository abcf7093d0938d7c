/*
 * Marks the remote connected for the current socket generation and resets the retry backoff to 500
 * ms.
 */
package org.lanladex.app

private class ReconnectSocketConnected(
    private val generation: Long,
    private val model: LanladexModel,
) {
    operator fun invoke() {
    if (generation != model.socketGeneration) return
    model.remoteRetryDelayMs = 500L
    model.setConnectedToRemote(true)
    model.refreshPairs()
    model.sendState()
    model.probeTv()
    }
}
