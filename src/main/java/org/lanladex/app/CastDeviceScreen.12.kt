/*
 * Renders a cast playback preview from one RemotePlayback snapshot. A 16:9 box stacks the artwork,
 * a darkening gradient, a top row with connection state, the transport buttons and a time label,
 * followed by a seek slider, the title and the episode label. User actions leave only through
 * model.sendRemoteCommand and model.sendRemotePlaybackPosition. The only local state is the
 * slider's drag value, which overrides the reported position until the drag ends.
 */
package org.lanladex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlin.math.roundToLong

// Shows the artwork, playback controls, a seek slider and the title and episode labels of a cast playback.
@Composable
private fun CastPlaybackPreview(
    model: LanladexModel,
    playback: RemotePlayback,
    deviceName: String,
    hasSession: Boolean,
    onOpenDevices: () -> Unit,
    onOpenSettings: () -> Unit,
    settingsDescription: String,
    modifier: Modifier
) {
    val colorScheme = MaterialTheme.colorScheme
    val duration = playback.duration
    // Seeking needs both a live session and a known duration; without a duration the slider range
    // falls back to 0..1.
    val canControlPosition = hasSession && duration != null
    // Non-null only when the media kind is exactly "episode"; this picks between movie and episode
    // commands for both skip buttons.
    val currentEpisode = playback.media?.takeIf { it.kind == "episode" }
    // Missing season or episode counts as 0, so season 1 episode 1 gives false while season 1
    // episode 2 gives true; only the previous button uses this.
    val canControlTrack = currentEpisode?.seriesMediaId != null &&
        ((currentEpisode.episode ?: 0) > 1 || (currentEpisode.season ?: 0) > 1)
    // A null playing flag shows the play icon, but canControlPlayback then disables the button.
    val isPlaying = playback.playing == true
    val canControlPlayback = hasSession && playback.playing != null
    // The 1f fallback keeps the slider range non-empty when the duration is unknown.
    val durationValue = duration?.toFloat() ?: 1f
    // Slider position while the user drags; null shows the device's reported position
    var sliderValue by remember(playback.itemId, hasSession) { mutableStateOf<Float?>(null) }
    // The remember keys on itemId and hasSession, so a stale drag value is dropped when the item
    // changes or the session ends. Clamping shows a reported 130 as 120 when the duration is 120.
    val position = (sliderValue ?: playback.position).coerceIn(0f, durationValue)
    val overlayColor = Color.Black.copy(alpha = 0.62f)
    val buttonColor = Color.White
    val disabledButtonColor = Color.Black.copy(alpha = 0.24f)
    val disabledButtonContentColor = Color.White.copy(alpha = 0.40f)
    // Shared by all three transport buttons; the disabled colors dim both the container and the
    // icon.
    val buttonColors = IconButtonDefaults.filledIconButtonColors(
        containerColor = overlayColor,
        contentColor = buttonColor,
        disabledContainerColor = disabledButtonColor,
        disabledContentColor = disabledButtonContentColor
    )

    // Children draw in order, so the gradient must follow the artwork to sit over it, and the
    // later rows sit on top of both.
    Box(
        modifier = modifier.fillMaxWidth().aspectRatio(16f / 9f).background(colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center
    ) {
        // With no artwork the surfaceVariant background shows through.
        playback.artwork?.let { url ->
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop
            )
        }
        // Darker at the top and bottom than in the middle, behind the white top-row text and the
        // time label.
        Box(
            Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.Black.copy(alpha = 0.46f),
                            Color.Black.copy(alpha = 0.26f),
                            Color.Black.copy(alpha = 0.64f)
                        )
                    )
                )
        )

        Row(
            modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onOpenDevices) { Icon(Icons.Default.Cast, null) }
            // A live session wins, then the model's syncing flag, then the disconnected text;
            // weight(1f) keeps the settings button at the far end while long device names
            // ellipsize.
            Text(
                if (hasSession) "Подключено: $deviceName" else if (model.syncingCastPlayback) "Подключаемся…" else "Нет связи с устройством",
                modifier = Modifier.weight(1f),
                color = Color.White,
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            IconButton(onClick = onOpenSettings) {
                Icon(Icons.Default.Settings, settingsDescription)
            }
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // For a movie this needs only seek control; for an episode it also needs
            // canControlTrack, so it stays disabled on season 1 episode 1.
            FilledIconButton(
                onClick = { model.sendRemoteCommand(if (currentEpisode == null) "previous_movie" else "previous_episode") },
                enabled = if (currentEpisode == null) canControlPosition else canControlPlayback && canControlTrack,
                colors = buttonColors
            ) { Icon(Icons.Default.SkipPrevious, if (currentEpisode == null) "К началу фильма" else "Предыдущий эпизод") }
            // The command follows the last reported state; the icon changes only after a new
            // snapshot reports the change.
            FilledIconButton(
                onClick = { model.sendRemoteCommand(if (isPlaying) "pause" else "play") },
                modifier = Modifier.size(64.dp),
                enabled = canControlPlayback,
                colors = buttonColors
            ) {
                Icon(
                    if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                    if (isPlaying) "Пауза" else "Воспроизвести",
                    modifier = Modifier.size(36.dp)
                )
            }
            // Unlike the previous button, the episode case does not check canControlTrack.
            FilledIconButton(
                onClick = { model.sendRemoteCommand(if (currentEpisode == null) "next_movie" else "next_episode") },
                enabled = if (currentEpisode == null) canControlPosition else canControlPlayback,
                colors = buttonColors
            ) { Icon(Icons.Default.SkipNext, if (currentEpisode == null) "К финалу фильма" else "Следующий эпизод") }
        }

        // Uses the clamped position, so the label follows the thumb during a drag; an unknown
        // duration shows a dash placeholder.
        Text(
            text = "${timeLabel(position.roundToLong())} / ${duration?.let { timeLabel(it) } ?: "—:—"}",
            modifier = Modifier.align(Alignment.BottomStart).padding(12.dp),
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium
        )
    }
    // A drag updates only the local value, and one position is sent when it finishes; clearing the
    // value afterwards returns the slider to the device's reported position.
    Slider(
        value = position,
        onValueChange = { sliderValue = it },
        modifier = Modifier
            .fillMaxWidth()
            .semantics { contentDescription = "Позиция каста" },
        enabled = canControlPosition,
        onValueChangeFinished = {
            sliderValue?.let(model::sendRemotePlaybackPosition)
            sliderValue = null
        },
        valueRange = 0f..durationValue,
        track = {
            Box(Modifier.fillMaxWidth().height(24.dp), contentAlignment = Alignment.CenterStart) {
                Box(
                    Modifier.fillMaxWidth().height(4.dp)
                        .background(colorScheme.onSurfaceVariant.copy(alpha = 0.24f), CircleShape)
                )
                // Fill fraction is position over duration, e.g. 30 of 120 fills a quarter of the
                // width; the positive-duration check avoids dividing by zero.
                Box(
                    Modifier.fillMaxWidth(if (durationValue > 0f) (position / durationValue).coerceIn(0f, 1f) else 0f).height(4.dp)
                        .background(colorScheme.primary, CircleShape)
                )
            }
        },
        thumb = {
            Box(
                Modifier
                    .size(width = 4.dp, height = 20.dp)
                    .background(if (canControlPosition) colorScheme.primary else colorScheme.onSurfaceVariant, CircleShape)
            )
        }
    )
    // Falls back to a generic label when the playback has no title.
    Text(
        playback.title ?: "Воспроизведение на устройстве",
        style = MaterialTheme.typography.titleLarge,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis
    )
    // Shown only when the current media provides an episode label.
    playback.media?.episodeLabel?.let {
        Text(it, style = MaterialTheme.typography.bodyMedium, color = colorScheme.onSurfaceVariant)
    }
}
