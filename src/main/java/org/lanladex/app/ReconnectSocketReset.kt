/*
 * Clears a dropped socket's state and starts one retry coroutine for its generation.
 */
package org.lanladex.app

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

internal fun reconnectSocketDropped(
    model: LanladexModel,
    generation: Long,
    sessionExpired: Boolean,
) {
    // Events from stale sockets are ignored.
    if (generation != model.socketGeneration) return
    model.socket = null
    model.connectedToRemote = false
    model.resetRemoteControls()
    // Cancelling first keeps at most one pending retry.
    model.socketRetry?.cancel()
    model.socketRetry = model.viewModelScope.launch { ReconnectSocketRetry(sessionExpired, model, generation)() }
}
