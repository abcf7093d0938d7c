/*
 * Listens on the Initial pass, before child handlers, and turns a two-finger pinch into one
 * fill-or-fit decision per gesture. Once a second finger is down, it clears the scrub preview and
 * level overlays and accumulates zoom across events. When the scale crosses 10% either way, it
 * flips fillVideo and sets a feedback label.
 */
package org.lanladex.app

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Two-finger pinch toggles between filling the screen and showing the whole video, once per gesture.
internal class PinchZoomHandler(
    private val preview: MutableState<Long?>,
    private val scrubOffset: MutableState<Long?>,
    private val level: MutableState<GestureLevel?>,
    private val adjustingLevel: MutableState<Boolean>,
    private val fillVideo: MutableState<Boolean>,
    private val zoomFeedback: MutableState<String?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // requireUnconsumed = false lets the gesture start even when another handler has
            // already consumed the down event.
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            var zoom = 1f
            var decided = false
            var pinching = false
            do {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                if (!pinching && event.changes.count { it.pressed } >= 2) {
                    // A second finger cancels any scrub or level gesture in progress
                    pinching = true
                    preview.value = null
                    scrubOffset.value = null
                    level.value = null
                    adjustingLevel.value = false
                }
                if (pinching) {
                    // Zoom is the running product of per-event factors, e.g. 1.05 then 1.06 gives
                    // about 1.113, which crosses 1.1 and chooses fill.
                    zoom *= event.calculateZoom()
                    if (!decided) {
                        val wide = when {
                            zoom >= 1.1f -> true
                            zoom <= 1f / 1.1f -> false
                            else -> null
                        }
                        if (wide != null) {
                            // decided latches on the first threshold crossing, so pinching back
                            // the other way within the same gesture changes nothing.
                            decided = true
                            if (fillVideo.value != wide) {
                                fillVideo.value = wide
                                zoomFeedback.value = if (wide) "Во весь экран" else "Видео целиком"
                            }
                        }
                    }
                    // Consuming every change while pinching keeps the drag handlers from also
                    // reacting to these moves.
                    event.changes.forEach { it.consume() }
                }
            } while (event.changes.any { it.pressed })
        }
    }
}
