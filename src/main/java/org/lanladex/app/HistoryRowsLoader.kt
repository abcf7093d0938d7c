/*
 * Returns the history rows the model stores under the given key.
 */
package org.lanladex.app

private class HistoryRowsLoader(
    private val model: LanladexModel,
    private val key: String,
) {
    operator fun invoke(): List<History> = model.history.list(key)
}
