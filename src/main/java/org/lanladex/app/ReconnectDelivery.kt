/*
 * Passes the message to model.receive only if its generation equals model.socketGeneration.
 */
package org.lanladex.app

import org.json.JSONObject

// Messages from a socket that has since been replaced are ignored.
internal fun reconnectSocketMessage(
    model: LanladexModel,
    generation: Long,
    message: JSONObject
) {
    if (generation == model.socketGeneration) model.receive(message)
}
