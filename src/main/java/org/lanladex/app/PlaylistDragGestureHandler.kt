/*
 * Turns a long press followed by a drag on a grid into a reorder of playlist entries. A drag start
 * snapshots the current entries into orderState and records a PlaylistDrag, each move lets moveTo
 * rearrange that working order under the pointer, and the drag end either persists the new order
 * or discards it. dragState and orderState are shared with the rest of the screen. dragState is
 * non-null only between a successful start and its end or cancel, and orderState holds the working
 * order until it is persisted or reset. End and cancel change nothing when no drag was started.
 */
package org.lanladex.app

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.grid.LazyGridItemInfo
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

internal class PlaylistDragGestureHandler(
    private val gridState: LazyGridState,
    private val savingState: MutableState<Boolean>,
    private val removingState: MutableState<JSONObject?>,
    private val latestEntriesState: State<List<JSONObject>>,
    private val orderState: MutableState<List<JSONObject>?>,
    private val dragState: MutableState<PlaylistDrag?>,
    private val model: LanladexModel,
    private val latestListState: State<JSONObject?>,
    private val scope: CoroutineScope,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGesturesAfterLongPress(
            onDragStart = { offset ->
                // Reordering is blocked while a save or a removal is in progress.
                if (!savingState.value && removingState.value == null) {
                    // The offset is mapped into grid coordinates, and only a visible item under it
                    // with a String key can be picked up; a list with one entry or none never
                    // starts a drag.
                    val point = gridPoint(gridState, offset)
                    val info = gridState.layoutInfo.visibleItemsInfo.firstOrNull { it.contains(point) }
                    val key = info?.key as? String
                    if (info != null && key != null && latestEntriesState.value.size > 1) {
                        orderState.value = latestEntriesState.value
                        val topLeft = Offset(info.offset.x.toFloat(), info.offset.y.toFloat())
                        // The drag keeps the key, the grab point relative to the item's top-left
                        // corner and the current point, while orderState becomes the working copy
                        // that onDrag rearranges.
                        dragState.value = PlaylistDrag(key, point - topLeft, point)
                    }
                }
            },
            onDragEnd = {
                if (dragState.value != null) {
                    val order = orderState.value
                    // The drag is cleared before any saving, so the gesture ends even if the order
                    // is unchanged; with no list open the favorites order is saved, otherwise the
                    // list with the order as a JSONArray.
                    dragState.value = null
                    // Only persist when the order actually changed.
                    if (order != null && order != latestEntriesState.value) {
                        val list = latestListState.value
                        persist(
                            scope,
                            savingState,
                            orderState,
                            if (list == null) model.orderFavorites(order) else model.editPlaylist(
                                list,
                                JSONArray(order)
                            )
                        )
                    } else {
                        orderState.value = null
                    }
                }
            },
            onDragCancel = {
                if (dragState.value != null) {
                    dragState.value = null
                    orderState.value = null
                }
            },
            onDrag = { change, _ ->
                moveTo(
                    gridState,
                    dragState,
                    orderState,
                    gridPoint(
                        gridState,
                        change.position
                    )
                )
            },
        )
    }
}

/**
 * Pointer position in the coordinates of the grid's item offsets: those start after the leading
 * content padding, which viewportStartOffset (zero or negative) gives along the main axis.
 */
private fun gridPoint(gridState: LazyGridState, offset: Offset): Offset {
    val start = gridState.layoutInfo.viewportStartOffset.toFloat()
    return if (gridState.layoutInfo.orientation == Orientation.Vertical) offset.copy(y = offset.y + start)
    else offset.copy(x = offset.x + start)
}

private fun LazyGridItemInfo.contains(point: Offset): Boolean =
    point.x >= offset.x && point.x < offset.x + size.width &&
        point.y >= offset.y && point.y < offset.y + size.height

/**
 * Follows the pointer and, when it is over another entry, moves the dragged entry to that entry's
 * place in the working order. Grid indices are the order's indices, so an entry off screen or a
 * point between entries changes nothing.
 */
private fun moveTo(
    gridState: LazyGridState,
    dragState: MutableState<PlaylistDrag?>,
    orderState: MutableState<List<JSONObject>?>,
    point: Offset,
) {
    val drag = dragState.value ?: return
    dragState.value = drag.copy(pointer = point)
    val visible = gridState.layoutInfo.visibleItemsInfo
    val from = visible.firstOrNull { it.key == drag.id }?.index ?: return
    val to = visible.firstOrNull { it.key is String && it.contains(point) }?.index ?: return
    val order = orderState.value ?: return
    if (from == to || from !in order.indices || to !in order.indices) return
    orderState.value = order.toMutableList().apply { add(to, removeAt(from)) }
}

/**
 * Marks the screen as saving until the model's save job ends, then drops the working order so the
 * grid shows the library as reloaded by that job.
 */
private fun persist(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    order: MutableState<List<JSONObject>?>,
    job: Job,
) {
    saving.value = true
    scope.launch {
        try {
            job.join()
        } finally {
            saving.value = false
            order.value = null
        }
    }
}
