/*
 * Rebuilds a history entry from a saved JSON record and stores it under the key, passing the old
 * row's media identity.
 */
package org.lanladex.app

import org.json.JSONObject

internal fun LanladexModel.checkpointTask(key: String, media: Media, saved: JSONObject, row: History) {
                        history.put(key, History(media, saved.getLong("position_ms"), saved.number("duration_ms"), saved.getBoolean("watched"), null, null, saved.getLong("revision"), false, saved.text("edition_id")), row.media.identity)
                    }
