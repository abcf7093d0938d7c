/*
 * Waits out the pairing code's lifetime, then blanks model.pairingCode.
 */
package org.lanladex.app

import kotlinx.coroutines.delay
import org.json.JSONObject

private suspend fun clearPairingCodeAfterExpiry(model: LanladexModel, result: JSONObject) {
    // expires_in defaults to 120 and is clamped to 1..120 seconds before conversion to
    // milliseconds, so 300 gives 120000 and 0 gives 1000.
    val lifetimeMs = result.optLong("expires_in", 120).coerceIn(1, 120) * 1000
    delay(lifetimeMs)
    model.pairingCode = ""
}
