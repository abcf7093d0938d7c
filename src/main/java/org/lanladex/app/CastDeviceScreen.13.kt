/*
 * Helpers for a remote-playback control row, each pairing an action sent through LanladexModel
 * with an icon whose image and description match it. Whether media is null picks between 10-second
 * seeks and episode navigation, so an action and its icon must be given the same media. The slider
 * keeps a preview value while dragging and sends one seek when the drag ends.
 */
package org.lanladex.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Forward10
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Replay10
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SkipNext
import androidx.compose.material.icons.outlined.SkipPrevious
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.math.roundToLong

private fun readPreviewValue(state: MutableState<Float?>): Float? = state.value

@Composable
private fun settingsIcon(status: String?) = Icon(Icons.Outlined.Settings, status, tint = Color.White)

/**
 * With no media, seeks relative to the current position, e.g. 95_000 becomes 85_000.
 */
private fun seekBackOrPrevious(media: Media?, model: LanladexModel, playback: RemotePlayback) {
    if (media == null) model.seekRemote(playback.position - 10_000L) else model.previousRemoteEpisode()
}

@Composable
private fun backOrPreviousIcon(media: Media?) = Icon(
    if (media == null) Icons.Outlined.Replay10 else Icons.Outlined.SkipPrevious,
    if (media == null) "Назад на 10 секунд" else "Предыдущая серия"
)

/**
 * True sends "pause" here and shows the Pause icon in playPauseIcon, so both must receive the same
 * flag.
 */
private fun sendPlayPause(model: LanladexModel, paused: Boolean) = model.remote(if (paused) "pause" else "resume")

@Composable
private fun playPauseIcon(paused: Boolean) = Icon(
    if (paused) Icons.Outlined.Pause else Icons.Outlined.PlayArrow,
    if (paused) "Пауза" else "Играть",
    Modifier.size(38.dp)
)

private fun seekForwardOrNext(media: Media?, model: LanladexModel, playback: RemotePlayback) {
    if (media == null) model.seekRemote(playback.position + 10_000L) else model.remote("next")
}

@Composable
private fun forwardOrNextIcon(media: Media?) = Icon(
    if (media == null) Icons.Outlined.Forward10 else Icons.Outlined.SkipNext,
    if (media == null) "Вперёд на 10 секунд" else "Следующая серия"
)

/**
 * Only records the dragged value; nothing reaches the device until onSliderFinished.
 */
private fun onSliderValueChange(previewValue: MutableState<Float?>, value: Float) {
    writePreviewValue(previewValue, value)
}

/**
 * A null preview means no drag took place, so no seek is sent; otherwise the float is rounded,
 * e.g. 61_234.6 to 61_235, and the preview is cleared.
 */
private fun onSliderFinished(previewValue: MutableState<Float?>, model: LanladexModel) {
    readPreviewValue(previewValue)?.let { model.seekRemote(it.roundToLong()) }; writePreviewValue(previewValue, null)
}

private fun SemanticsPropertyReceiver.setSliderSemantics() {
    contentDescription = "Позиция на устройстве"
}

/**
 * The thumb drops to 45% opacity when not interactive.
 */
@Composable
private fun sliderThumb(scheme: ColorScheme, interactive: Boolean, sliderState: SliderState) =
    Box(Modifier.size(14.dp).background(scheme.primary.copy(if (interactive) 1f else .45f), CircleShape))

// Draws the full track, then the active part up to position / width of it.
@Composable
private fun sliderTrack(scheme: ColorScheme, position: Float, width: Float, sliderState: SliderState) =
    Canvas(Modifier.fillMaxWidth().height(4.dp)) {
        // In right-to-left layouts the track starts at the right edge, so end is 0 and end - start
        // is negative.
        val start = if (layoutDirection == LayoutDirection.Rtl) size.width else 0f
        val end = size.width - start
        val y = size.height / 2
        drawLine(scheme.onSurface.copy(.25f), Offset(start, y), Offset(end, y), size.height, StrokeCap.Round)
        // A 200-pixel canvas with position 30 and width 60 gives a fraction of 0.5, ending at x =
        // 100, or running from 200 down to 100 in RTL.
        drawLine(
            scheme.primary,
            Offset(start, y),
            Offset(start + (end - start) * (position / width), y),
            size.height,
            StrokeCap.Round
        )
    }
