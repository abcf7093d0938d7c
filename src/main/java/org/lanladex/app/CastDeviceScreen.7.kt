/*
 * Builds the collapsed cast bar that is shown for a chosen remote device. A tap on the left part
 * and a long enough vertical drag both call the same onOpen callback. The artwork, title and
 * status lines are picked from the connection flag and the current RemotePlayback. The drag total
 * is kept in a MutableFloatState owned by the caller and is reset at the start and end of every
 * gesture. Drag deltas and play/pause handling are passed on to onDragDelta, onPlayPauseClick and
 * playPauseContent.
 */
package org.lanladex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CastConnected
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.abs

import coil.compose.AsyncImage
import org.json.JSONObject

// Content of the mini bar that shows the cast playback: a vertically draggable row with the
// artwork, the title and status texts, and the play/pause button.
@Composable
private fun CastMiniBarContent(
    device: JSONObject,
    model: LanladexModel,
    connected: Boolean,
    playback: RemotePlayback?,
    scheme: ColorScheme,
    onOpen: () -> Unit,
    dragAccumulator: MutableFloatState,
    collapseDragPx: Float,
) {
    // Whatever onDragDelta leaves in the accumulator is compared by magnitude, so upward and
    // downward drags count the same. For example, with collapseDragPx at 120, a total of -130
    // opens the remote and a total of 90 does not.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(end = 4.dp)
            .draggable(
                orientation = Orientation.Vertical,
                state = rememberDraggableState { delta -> onDragDelta(dragAccumulator, delta) },
                onDragStarted = { dragAccumulator.floatValue = 0f },
                onDragStopped = {
                    // A long enough drag opens the remote, like a tap does.
                    if (abs(dragAccumulator.floatValue) >= collapseDragPx) onOpen()
                    dragAccumulator.floatValue = 0f
                },
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This row takes all width left over by the IconButton, so only this part is clickable for
        // opening, and pressing play/pause never also opens the remote.
        Row(
            modifier = Modifier
                .weight(1f)
                .clickable(
                    onClickLabel = "Открыть пульт",
                    onClick = onOpen,
                )
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The icon is drawn first and the artwork is stacked over it with matchParentSize, so
            // the icon stays visible whenever playback has no artwork.
            Box(
                modifier = Modifier
                    .size(width = 56.dp, height = 34.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(scheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Outlined.CastConnected,
                    contentDescription = null,
                    tint = scheme.primary,
                )
                // A local copy lets the null check smart-cast the value passed to AsyncImage.
                val poster = playback?.artwork
                if (poster != null) {
                    AsyncImage(
                        model = poster,
                        contentDescription = null,
                        modifier = Modifier.matchParentSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            Column(
                modifier = Modifier.weight(1f),
            ) {
                // With no playback, the title falls back to the device's display name.
                Text(
                    text = playback?.title ?: model.castDeviceName(device),
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The order of cases matters. While syncing, "connecting" wins over both the
                // no-connection and ready texts, but only until playback arrives on a live
                // connection. For example, syncing, connected and playback null gives
                // "Подключаемся…". Not syncing with playback whose episodeLabel is null gives just
                // "На <device>".
                val subtitle = when {
                    model.syncingCastPlayback && (!connected || playback == null) -> "Подключаемся…"
                    !connected -> "Нет связи с устройством"
                    playback == null -> "Готов к просмотру"
                    else -> listOfNotNull(
                        playback.media?.episodeLabel,
                        "На ${model.castDeviceName(device)}",
                    ).joinToString(" · ")
                }
                Text(
                    subtitle,
                    style = MaterialTheme.typography.labelSmall,
                    color = scheme.onSurfaceVariant,
                    maxLines = 1,
                )
            }
        }
        // The button is disabled when there is no connection, no playback, or no known playing
        // state, so onPlayPauseClick only runs once playback.playing is non-null.
        IconButton(
            onClick = { onPlayPauseClick(model, playback) },
            enabled = connected && playback?.playing != null,
            content = { playPauseContent(playback) },
        )
    }
}
