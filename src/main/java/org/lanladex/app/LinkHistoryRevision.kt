/*
 * Reads the history entry stored under the key for the row's media.
 */
package org.lanladex.app

fun linkHistoryRevision(model: LanladexModel, key: String, row: History) = model.history.get(key, row.media)
