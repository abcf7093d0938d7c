/*
 * Builds compact media-player controls in Compose: round transport buttons and a slim seek
 * timeline with time labels on both sides. The timeline shows the position it is given and passes
 * each drag value to update, so the caller must store that value and pass it back as position for
 * the thumb to move. finish runs once a drag ends.
 */
package org.lanladex.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun MobileTransport(label: String, icon: ImageVector, primary: Boolean = false, onClick: () -> Unit) {
    // A primary button gets a 56dp touch target and a 49dp filled disc, so the accent disc nearly
    // fills it; other buttons put a 36dp translucent black disc inside 48dp.
    IconButton(onClick, Modifier.size(if (primary) 56.dp else 48.dp)) {
        Box(Modifier.size(if (primary) 49.dp else 36.dp).background(if (primary) MaterialTheme.colorScheme.primary else Color.Black.copy(alpha = .48f), CircleShape), contentAlignment = Alignment.Center) {
            Icon(icon, label, Modifier.size(if (primary) 28.dp else 22.dp), tint = if (primary) MaterialTheme.colorScheme.onPrimary else Color.White)
        }
    }
}

@Composable
private fun RowScope.CompactTimeline(position: Long, duration: Long, update: (Long) -> Unit, finish: () -> Unit) {
    val maximum = duration.toFloat()
    // Clamping keeps the slider value inside its range: position 130 with duration 100 shows 100,
    // and -5 shows 0.
    val value = position.toFloat().coerceIn(0f, maximum)
    val accent = MaterialTheme.colorScheme.primary
    Text(timeLabel(position), color = Color.White, fontSize = 12.sp)
    Slider(
        value = value,
        onValueChange = { update(it.toLong()) },
        valueRange = 0f..maximum,
        onValueChangeFinished = finish,
        modifier = Modifier.weight(1f).height(36.dp),
        track = { state ->
            // Thin track: dim full-width line, accent line up to the current position
            Canvas(Modifier.fillMaxWidth().height(3.dp)) {
                val y = size.height / 2
                // The stroke width equals the canvas height (3dp), so the line fills the canvas
                // vertically.
                drawLine(Color.White.copy(alpha = .28f), Offset(0f, y), Offset(size.width, y), size.height, StrokeCap.Round)
                // For example, value 30 with duration 120 gives 0.25, so the accent covers a
                // quarter of the width.
                val progress = (state.value / duration).coerceIn(0f, 1f)
                val activeWidth = size.width * progress
                // Skipping a zero-length line stops the round cap from drawing a dot at the start.
                if (activeWidth > 0f) drawLine(accent, Offset(0f, y), Offset(activeWidth, y), size.height, StrokeCap.Round)
            }
        },
        thumb = { Box(Modifier.size(9.dp).background(accent, CircleShape)) },
    )
    Text(timeLabel(duration), color = Color.White.copy(alpha = .82f), fontSize = 12.sp)
}

/**
 * Only adds focusability through focusable() and draws nothing of its own.
 */
private fun Modifier.hiddenFocus(): Modifier = focusable()
