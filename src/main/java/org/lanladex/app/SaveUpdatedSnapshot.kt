/*
 * Applies the progress receipt to the snapshot and stores the result under key.
 */
package org.lanladex.app

internal fun LanladexModel.storeReceipt(
    key: String,
    receipt: ProgressReceipt,
    snapshot: History,
) {
    history.put(key, receipt.applyTo(snapshot))
}
