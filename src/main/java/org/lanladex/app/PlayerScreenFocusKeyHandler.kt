/*
 * Key handler for the player screen that consumes every key it recognises, on key-down and key-up
 * alike. D-pad seeking is tried first. Center and enter toggle playback, up and down move focus,
 * and any other key returns false.
 */
package org.lanladex.app

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class PlayerScreenFocusKeyHandler(
    private val model: LanladexModel,
    private val focus: FocusManager,
    private val heldTvKey: MutableState<Int?>,
    private val tvPreview: MutableState<Long?>,
    private val lastInteraction: MutableLongState,
    private val controls: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val native = keyEvent.nativeKeyEvent
        if (seekWithDpad(model, heldTvKey, tvPreview, lastInteraction, keyEvent)) return true
        if (native.keyCode == AndroidKeyEvent.KEYCODE_DPAD_CENTER ||
            native.keyCode == AndroidKeyEvent.KEYCODE_ENTER
        ) {
            // Only the first key-down toggles playback, so an auto-repeating held key doesn't flip
            // playback on and off. Repeats and the key-up are still consumed.
            if (keyEvent.type == KeyEventType.KeyDown && native.repeatCount == 0) {
                model.playPause()
                registerTouch(controls, lastInteraction)
            }
            return true
        }
        val direction =
            when (keyEvent.key) {
                Key.DirectionUp -> FocusDirection.Up
                Key.DirectionDown -> FocusDirection.Down
                else -> return false
            }
        // Repeated key-downs each move focus again. The key-up is swallowed without moving.
        if (keyEvent.type == KeyEventType.KeyDown) focus.moveFocus(direction)
        return true
    }
}
