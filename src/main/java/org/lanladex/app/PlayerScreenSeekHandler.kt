/*
 * Turns a horizontal drag into a seek. Drag start records the playback position, each drag step
 * sets a preview position and its offset from that start, and drag end seeks to the preview and
 * calls registerTouch. Cancel clears both values without seeking. Drag steps do nothing while the duration
 * isn't positive.
 */
package org.lanladex.app

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class PlayerScreenSeekHandler(
    private val model: LanladexModel,
    private val scrubOffset: MutableState<Long?>,
    private val preview: MutableState<Long?>,
    private val controls: MutableState<Boolean>,
    private val lastInteraction: MutableLongState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // These values persist across the callbacks of one gesture and are reset at every drag
        // start.
        var start = 0L
        var drag = 0f
        detectHorizontalDragGestures(
            onDragStart = {
                start = model.position
                drag = 0f
                if (model.duration > 0) scrubOffset.value = 0L
            },
            onDragEnd = {
                preview.value?.let { model.seek(it) }
                preview.value = null
                scrubOffset.value = null
                registerTouch(controls, lastInteraction)
            },
            onDragCancel = {
                preview.value = null
                scrubOffset.value = null
            },
            onHorizontalDrag = { change, amount ->
                if (model.duration > 0) {
                    // Consuming the change keeps other pointer handlers from reacting to the same
                    // drag.
                    change.consume()
                    drag += amount
                    // A full-width drag covers an eighth of the video, kept between 25 s and 3 min.
                    val window = (model.duration / 8).coerceIn(25_000L, 180_000L).coerceAtMost(model.duration)
                    // For example, a 2,400,000 ms video gives an eighth of 300,000 ms, which is
                    // capped at 180,000. Dragging 500 px across a 1000 px width then adds 90,000
                    // ms, and the result is clamped to 0..duration. The width floor of 1 avoids
                    // dividing by a zero width.
                    val next = (start + (drag / size.width.coerceAtLeast(1) * window).toLong())
                        .coerceIn(0L, model.duration)
                    preview.value = next
                    scrubOffset.value = next - start
                }
            },
        )
    }
}
