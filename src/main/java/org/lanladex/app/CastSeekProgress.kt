/*
 * The seek bar of the cast controls sheet: the device's position as a slider with the elapsed and
 * total time under it. A drag only previews a position; one seek goes to the device when the drag
 * ends (onSliderValueChange / onSliderFinished). With live set, the shown position runs on with the
 * clock between snapshots while the device reports playing.
 */
package org.lanladex.app

import android.os.SystemClock
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.roundToLong

@Composable
internal fun CastSeekProgress(model: LanladexModel, playback: RemotePlayback?, live: Boolean) {
    playback ?: return
    val scheme = MaterialTheme.colorScheme
    val duration = playback.duration
    // Seeking needs a known duration; without one the range falls back to 0..1 and the bar is idle.
    val interactive = duration != null
    val width = duration?.toFloat() ?: 1f
    // A new item drops any stale drag value.
    val preview = remember(playback.itemId) { mutableStateOf<Float?>(null) }
    val ticking = live && playback.playing == true
    val now by produceState(SystemClock.elapsedRealtime(), ticking, playback) {
        while (ticking) {
            delay(1_000)
            value = SystemClock.elapsedRealtime()
        }
    }
    val reported = playback.position + if (ticking) (now - playback.updatedAt).coerceAtLeast(0L) else 0L
    val position = (readPreviewValue(preview) ?: reported.toFloat()).coerceIn(0f, width)
    Column {
        Slider(
            value = position,
            onValueChange = { onSliderValueChange(preview, it) },
            modifier = Modifier.fillMaxWidth().semantics { setSliderSemantics() },
            enabled = interactive,
            onValueChangeFinished = { onSliderFinished(preview, model) },
            thumb = { sliderThumb(scheme, interactive, it) },
            track = { sliderTrack(scheme, position, width, it) },
            valueRange = 0f..width,
        )
        Row(Modifier.fillMaxWidth()) {
            Text(timeLabel(position.roundToLong()), color = scheme.onSurfaceVariant, fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            Text(duration?.let { timeLabel(it) } ?: "—:—", color = scheme.onSurfaceVariant, fontSize = 12.sp)
        }
    }
}
