/*
 * A suspend polling loop on LanladexModel that ends when the pair is selected, when it disappears,
 * or when accounts.device changes.
 */
package org.lanladex.app

import java.io.IOException
import kotlinx.coroutines.delay

// Polls the pairing list until the pair with the given id is confirmed and its TV is online,
// then selects it for playback. Stops once the active device changes or the pair disappears.
internal suspend fun LanladexModel.awaitPairingConfirmation(device: String, id: String) {
    while (accounts.device == device) {
        val reachable = try {
            updatePairs()
            true
        } catch (e: IOException) {
            false
        }
        // The device is checked again because it can change while updatePairs is suspended.
        if (reachable && accounts.device == device) {
            val pair = pairs.firstOrNull { text(it, "id") == id } ?: return
            // A missing tv_online field counts as online.
            if (pair.optBoolean("confirmed") && pair.optBoolean("tv_online", true)) {
                setPlaybackDevice(id)
                return
            }
        }
        delay(1000)
    }
}
