/*
 * Stores the given history snapshot in the model's history under key.
 */
package org.lanladex.app

private fun saveSnapshot(model: LanladexModel, key: String, snapshot: History) {
    model.history.put(key, snapshot)
}
