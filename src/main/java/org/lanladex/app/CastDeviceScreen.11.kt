/*
 * Two composable pieces of a cast controls sheet: one shows remote volume or a fallback message,
 * and the other hides the sheet by clearing the caller's shared visibility flag.
 */
package org.lanladex.app

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Shows the remote volume controls when the device reports its audio and TV controls are on.
@Composable
private fun castControlsSheetVolume(model: LanladexModel) {
    Column {
        val audio = model.remoteAudio
        // Either a null audio or disabled TV controls shows the fallback text, so RemoteVolume
        // only receives non-null audio.
        if (audio == null || !model.tvControls) Text("Громкость устройства недоступна.") else RemoteVolume(model, audio)
    }
}

@Composable
private fun castControlsSheetDoneButton(showControls: MutableState<Boolean>) {
    // Only sets the flag to false; whoever owns showControls decides how the sheet closes.
    TextButton({ showControls.value = false }) { Text("Готово") }
}
