/*
 * Revoking cancels a matching pending selection, sends DELETE, and clears the playback device if
 * it was selected. Otherwise it sends POST. Pairs refresh last.
 */
package org.lanladex.app

internal suspend fun pairAction(revoke: Boolean, model: LanladexModel, id: String) {
    if (revoke && model.pairSelectionId == id) model.cancelPairSelection()
    model.accounts.call("/v1/remote/pairs/$id", if (revoke) "DELETE" else "POST")
    if (revoke && model.selectedPairId == id) model.setPlaybackDevice(null)
    model.updatePairs()
}
