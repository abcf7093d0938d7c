/*
 * Suspends until the sheet finishes hiding, then marks remote controls closed in the model. The cast
 * sheet's close button runs it.
 */
package org.lanladex.app

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState

@OptIn(ExperimentalMaterial3Api::class)
internal suspend fun syncCastSheetState(state: SheetState, model: LanladexModel) {
    state.hide()
    model.remoteControlsOpen = false
}
