/*
 * Shows a progress indicator in the bottom-end corner of a LoadingSurface while its loading flag
 * is set or any composable beneath it calls ReportLoading. The surface owns a count that it passes
 * down through a composition local. Each ReportLoading adds one when it enters composition and
 * removes one when it leaves, so the indicator stays until the last caller is gone.
 * LoadingIndicator draws either a small spinning arc or a wide playback bar with a sweeping band,
 * and both are driven by one phase from 0 to 1.
 */
package org.lanladex.app

import android.animation.ValueAnimator
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.progressSemantics
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Number of active ReportLoading calls under the nearest LoadingSurface.
private val LocalLoadingCount = staticCompositionLocalOf<MutableIntState> {
    // Calling ReportLoading outside any LoadingSurface fails here during composition.
    error("Missing loading surface")
}

@Composable
fun ReportLoading() {
    val count = LocalLoadingCount.current
    // The effect is keyed on the state object, so if a different surface's count is provided, the
    // old count is decremented before the new one is incremented, which keeps every count
    // balanced.
    DisposableEffect(count) {
        count.intValue += 1
        onDispose { count.intValue -= 1 }
    }
}

@Composable
fun LoadingSurface(modifier: Modifier, loading: Boolean, content: @Composable () -> Unit) {
    val count = remember { mutableIntStateOf(0) }
    Box(modifier, contentAlignment = Alignment.TopStart) {
        CompositionLocalProvider(LocalLoadingCount provides count, content = content)
        // Reading intValue here subscribes this scope, so the indicator is added or removed as
        // callers come and go; with two callers the count is 2, and the indicator stays until both
        // leave.
        if (loading || count.intValue > 0) {
            LoadingIndicator(Modifier.align(Alignment.BottomEnd).padding(16.dp), playback = false)
        }
    }
}

@Composable
fun LoadingIndicator(modifier: Modifier, playback: Boolean = false) {
    // When system animations are off, the phase stays fixed at 0.5 and the indicator is drawn
    // still, mid-cycle.
    val animated = ValueAnimator.areAnimatorsEnabled()
    val phase = if (animated) {
        rememberInfiniteTransition(label = "Загрузка").animateFloat(
            0f,
            1f,
            infiniteRepeatable(tween(if (playback) 1_500 else 1_000, easing = LinearEasing)),
            label = "Движение",
        )
    } else {
        remember { mutableFloatStateOf(.5f) }
    }
    val color = MaterialTheme.colorScheme.primary
    val size = if (playback) 136.dp to 12.dp else 22.dp to 22.dp
    Canvas(
        modifier
            .size(size.first, size.second)
            .progressSemantics()
            .semantics { contentDescription = if (playback) "Буферизация" else "Загрузка" },
    ) {
        if (playback) {
            // The band centre moves from -0.5 to 1.5 widths, so it starts and ends off the bar;
            // for example, at phase 0.25 the centre is at 0.
            val position = (phase.value * 2f - .5f) * this.size.width
            val band = Brush.horizontalGradient(
                listOf(Color.Transparent, color, Color.White, color, Color.Transparent),
                position - this.size.width * .48f,
                position + this.size.width * .48f,
            )
            drawLine(
                color.copy(.28f),
                Offset(1.dp.toPx(), center.y),
                Offset(this.size.width - 1.dp.toPx(), center.y),
                2.dp.toPx(),
                StrokeCap.Round,
            )
            // Three stacked stripes, each shorter and more opaque than the last, give a soft glow
            // around the 2 dp core.
            fun stripe(height: Dp, alpha: Float) = drawRoundRect(
                band,
                Offset(0f, center.y - height.toPx() / 2),
                Size(this.size.width, height.toPx()),
                CornerRadius(height.toPx() / 2),
                alpha = alpha,
            )
            stripe(9.dp, .09f)
            stripe(5.dp, .23f)
            stripe(2.dp, 1f)
        } else {
            val stroke = 2.dp.toPx()
            // Subtracting the stroke keeps the ring inside the canvas: on 22 dp with a 2 dp
            // stroke, the diameter is 20 dp, inset by 1 dp.
            val diameter = this.size.minDimension - stroke
            drawCircle(color.copy(.23f), diameter / 2, style = Stroke(stroke))
            // A start angle of -90 puts phase 0 at the top, and the 95-degree arc makes one full
            // turn per cycle.
            drawArc(
                color,
                phase.value * 360f - 90f,
                95f,
                useCenter = false,
                topLeft = Offset(stroke / 2, stroke / 2),
                size = Size(diameter, diameter),
                style = Stroke(stroke, cap = StrokeCap.Round),
            )
        }
    }
}
