/*
 * Writes the receipt-applied row back under profileId, comparing against the stored row for
 * row.media.
 */
package org.lanladex.app

import android.app.Application

internal fun LanladexModel.applyReceipt(
    app: Application,
    profileId: String,
    row: History,
    persisted: ProgressReceipt,
) {
    // Only apply the receipt if the stored row has not changed meanwhile.
    if (history.get(profileId, row.media) == row) {
        // If the stored row differs, nothing is written, so the later change is kept.
        history.put(profileId, persisted.applyTo(row))
    }
}
