/*
 * Applies the progress receipt to the snapshot and stores the result under key.
 */
package org.lanladex.app

private fun saveUpdatedSnapshot(
    model: LanladexModel,
    key: String,
    updated: ProgressReceipt,
    snapshot: History,
) {
    model.history.put(key, updated.applyTo(snapshot))
}
