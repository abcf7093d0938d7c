/*
 * Turns vertical drags over the player into brightness or music-volume changes. onDragStart picks
 * the side and records the starting level as a 0..1 fraction. Each drag step adds a
 * height-normalised offset to that fraction and applies the result. adjustingLevel and level
 * publish the gesture state and the percent for the UI.
 */
package org.lanladex.app

import android.app.Activity
import android.media.AudioManager
import android.provider.Settings
import android.view.WindowManager
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

// Vertical drags on the left half change screen brightness, on the right half the music volume.
internal class PlayerVerticalDragHandler(
    private val audio: AudioManager?,
    private val activity: Activity?,
    private val adjustingLevel: MutableState<Boolean>,
    private val level: MutableState<GestureLevel?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Per-gesture state shared by the callbacks is reset in onDragStart, so each drag starts
        // from the real current level.
        var isBrightness = false
        var startValue = 0f
        var dragTotal = 0f
        // This is read once per pointer-input session and clamped to at least 1, so the divisions
        // below never divide by zero.
        val maxVolume = audio?.getStreamMaxVolume(AudioManager.STREAM_MUSIC)?.coerceAtLeast(1) ?: 1
        detectVerticalDragGestures(
            onDragStart = { offset ->
                isBrightness = offset.x < size.width / 2f
                val current = activity?.window?.attributes?.screenBrightness
                    ?: WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                // A negative window brightness means "follow the system", so read the system setting instead
                startValue = (if (isBrightness) {
                    // Falls back to the system value scaled from 0..255, using 128 (about 0.5)
                    // when there is no activity.
                    current.takeIf { it >= 0f }
                        ?: ((activity?.let {
                            Settings.System.getInt(it.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128)
                        } ?: 128) / 255f)
                } else {
                    // Volume as a fraction, e.g. 7 of 15 gives about 0.47; without an AudioManager
                    // it starts at 0.
                    audio?.getStreamVolume(AudioManager.STREAM_MUSIC)?.toFloat()?.div(maxVolume) ?: 0f
                }).coerceIn(0f, 1f)
                dragTotal = 0f
                adjustingLevel.value = true
            },
            onDragEnd = { adjustingLevel.value = false },
            onDragCancel = { adjustingLevel.value = false },
            onVerticalDrag = { change, dragAmount ->
                change.consume()
                // Dragging up over the full height raises the level from 0 to 1
                dragTotal -= dragAmount / size.height.coerceAtLeast(1)
                val value = (startValue + dragTotal).coerceIn(0f, 1f)
                when {
                    // The branch chosen at drag start holds for the whole drag; a null activity or
                    // audio makes the steps do nothing.
                    isBrightness && activity != null -> {
                        // The floor of 0.02 keeps the screen from going fully dark, so the percent
                        // shown never drops below 2.
                        val brightness = value.coerceAtLeast(0.02f)
                        activity.window.attributes = activity.window.attributes.apply { screenBrightness = brightness }
                        level.value = GestureLevel(true, (brightness * 100).roundToInt())
                    }
                    !isBrightness && audio != null -> {
                        // E.g. value 0.5 with maxVolume 15 gives 7.5, rounded to 8.
                        val target = (value * maxVolume).roundToInt()
                        // Only calls into the system when the step changes; flags 0 sets no
                        // FLAG_SHOW_UI, so no system volume panel appears.
                        if (target != audio.getStreamVolume(AudioManager.STREAM_MUSIC)) {
                            runCatching { audio.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0) }
                        }
                        // Re-reads the stream so the percent reflects the volume actually in
                        // effect even if setting it failed; 8 of 15 shows 53.
                        level.value = GestureLevel(false, (audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100f / maxVolume).roundToInt())
                    }
                }
            },
        )
    }
}
