/*
 * Returns the history rows the model stores under the given key.
 */
package org.lanladex.app

internal fun LanladexModel.fetchHistoryRows(key: String): List<History> = history.list(key)
