/*
 * Hides the sheet and marks remote controls closed before the model switches to Screen.REMOTE.
 */
package org.lanladex.app

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState

@OptIn(ExperimentalMaterial3Api::class)
private suspend fun openDeviceList(state: SheetState, model: LanladexModel) {
    state.hide()
    model.remoteControlsOpen = false
    model.go(Screen.REMOTE)
}
