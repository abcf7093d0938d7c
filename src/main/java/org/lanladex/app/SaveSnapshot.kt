/*
 * Stores the given history snapshot in the model's history under key.
 */
package org.lanladex.app

internal fun LanladexModel.storeLocal(key: String, snapshot: History) {
    history.put(key, snapshot)
}
