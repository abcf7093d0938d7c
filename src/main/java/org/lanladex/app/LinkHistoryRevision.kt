/*
 * Reads the history entry stored under the key for the row's media.
 */
package org.lanladex.app

internal fun LanladexModel.revisionTask(key: String, row: History) = history.get(key, row.media)
