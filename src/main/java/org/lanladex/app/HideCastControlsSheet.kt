/*
 * Suspends until the sheet finishes hiding, then marks remote controls closed in the model.
 */
package org.lanladex.app

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState

@OptIn(ExperimentalMaterial3Api::class)
private suspend fun hideCastControlsSheet(state: SheetState, model: LanladexModel) {
    state.hide()
    model.setRemoteControlsOpen(false)
}
