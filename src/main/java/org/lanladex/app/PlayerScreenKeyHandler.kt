/*
 * Maps key events on the player screen to playback actions. D-pad seeking gets the first chance
 * while the controls are hidden or a seek preview is showing. Otherwise only key-down events are
 * mapped. Each mapped action except next episode also calls registerTouch with the controls state and the
 * shared interaction counter.
 */
package org.lanladex.app

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

internal class PlayerScreenKeyHandler(
    private val visible: Boolean,
    private val model: LanladexModel,
    private val tvPreview: MutableState<Long?>,
    private val heldTvKey: MutableState<Int?>,
    private val lastInteraction: MutableLongState,
    private val controls: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val native = event.nativeKeyEvent
        // Key-up events reach seekWithDpad as well. Because a non-null preview also enables
        // seeking, a seek already in progress keeps getting keys after the controls appear.
        if ((!visible || tvPreview.value != null) &&
            seekWithDpad(model, heldTvKey, tvPreview, lastInteraction, event)
        ) {
            return true
        }
        if (event.type != KeyEventType.KeyDown) return false

        val key = native.keyCode
        // The counter is bumped before the key is matched, so an unhandled key-down still counts
        // as interaction.
        lastInteraction.value++
        when {
            // The up, down, center and enter branches only fire while the controls are hidden.
            // With the controls shown, these keys fall to else and return false, leaving them to
            // other handlers.
            !visible && (key == AndroidKeyEvent.KEYCODE_DPAD_UP ||
                key == AndroidKeyEvent.KEYCODE_DPAD_DOWN) ->
                registerTouch(controls, lastInteraction)
            !visible && (key == AndroidKeyEvent.KEYCODE_ENTER ||
                key == AndroidKeyEvent.KEYCODE_DPAD_CENTER) -> {
                model.playPause()
                registerTouch(controls, lastInteraction)
            }
            key == AndroidKeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                model.playPause()
                registerTouch(controls, lastInteraction)
            }
            key == AndroidKeyEvent.KEYCODE_MEDIA_PLAY -> {
                model.player.play()
                registerTouch(controls, lastInteraction)
            }
            key == AndroidKeyEvent.KEYCODE_MEDIA_PAUSE -> {
                model.player.pause()
                registerTouch(controls, lastInteraction)
            }
            key == AndroidKeyEvent.KEYCODE_MEDIA_NEXT -> model.nextEpisode()
            else -> return false
        }
        return true
    }
}
