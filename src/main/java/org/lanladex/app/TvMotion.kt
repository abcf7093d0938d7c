/*
 * Focus-driven animation and drawing helpers for a TV-style Compose interface. Focus state becomes
 * animated floats that are read inside graphicsLayer or draw blocks, so each animation frame
 * updates layers or drawing rather than recomposing content. focusPaint and PosterSurface share
 * tvHighlightLevel's timing, so fills, outlines and poster borders fade at the same pace.
 * TvScrollPolicy sets bring-into-view scrolling for its descendants, and TvMenuMarker slides a
 * half-disc to a given row's center.
 */
package org.lanladex.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Scrolls a focused child fully into view with a margin of 12% of the container on either edge,
 * so the neighbouring item peeks in; a child already inside the margins does not move. A child
 * too big for the space between the margins lines its start up with the leading margin.
 */
internal object TvEdgeScroll : BringIntoViewSpec {
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
        val margin = containerSize * 0.12f
        val start = offset - margin
        val end = offset + size - (containerSize - margin)
        return when {
            start < 0f || size > containerSize - 2 * margin -> start
            end > 0f -> end
            else -> 0f
        }
    }
}

/**
 * Only scrollables inside content pick up TvEdgeScroll when bringing a focused child into view.
 */
@Composable
internal fun TvScrollPolicy(content: @Composable () -> Unit) =
    CompositionLocalProvider(LocalBringIntoViewSpec provides TvEdgeScroll, content = content)

@Composable
internal fun Modifier.tvScale(target: Float, millis: Int): Modifier {
    // Changing target restarts the tween from the current scale, so a quick focus toggle reverses
    // smoothly.
    val scale by animateFloatAsState(
        targetValue = target,
        animationSpec = tween(durationMillis = millis),
        label = "TV scale"
    )
    // The delegated scale is read inside the layer lambda, so frames update only the layer.
    return graphicsLayer { scaleX = scale; scaleY = scale }
}

@Composable
internal fun tvHighlightLevel(target: Float): State<Float> {
    // Gaining focus fades in over 260 ms and losing it fades out over 190 ms; any positive target
    // takes the slower timing.
    val millis = if (target > 0f) 260 else 190
    return animateFloatAsState(
        targetValue = target,
        animationSpec = tween(durationMillis = millis, easing = LinearEasing),
        label = "TV highlight"
    )
}

@Composable
internal fun TvMenuMarker(row: Rect, color: Color, modifier: Modifier = Modifier) {
    val markerTop by animateFloatAsState(
        targetValue = row.center.y,
        animationSpec = tween(durationMillis = 180, easing = LinearOutSlowInEasing),
        label = "TV menu marker"
    )
    // The marker is 48% of the row height, so a 50 px row gives 24 px, with a width of half that.
    val markerHeight = with(LocalDensity.current) { (row.height * 0.48f).toDp() }
    Canvas(
        modifier = modifier
            .size(width = markerHeight / 2f, height = markerHeight)
            .graphicsLayer {
                // The row center minus half the canvas height centers the marker; a center of 200
                // px and a height of 24 px give a translationY of 188.
                translationY = markerTop - size.height / 2f
                clip = true
            }
    ) {
        // The circle is centered on the left edge and clipped, so only its right half shows.
        drawCircle(color, radius = size.height / 2f, center = Offset(0f, size.height / 2f))
    }
}

@Composable
internal fun Modifier.focusPaint(
    focused: Boolean,
    radius: Dp,
    outline: Color,
    fill: Color = Color.Transparent,
    focusFill: Color = fill,
    restingOutline: Color = Color.Transparent,
    restingWidth: Dp = 0.dp,
    width: Dp = 2.dp
): Modifier {
    val highlight = tvHighlightLevel(if (focused) 1f else 0f)
    return drawWithCache {
        // The radius is capped at half the shorter side so opposite corners never overlap.
        val radiusPx = radius.toPx().coerceAtMost(size.minDimension / 2f)
        val corner = CornerRadius(radiusPx)
        val restingWidthPx = restingWidth.toPx()
        val widthPx = width.toPx()
        onDrawWithContent {
            // Reading the level inside the draw block means the cache is rebuilt only when the
            // size changes, not on each frame.
            val level = highlight.value
            val paint = lerp(fill, focusFill, level)
            // The fill goes under the content and the outline over it.
            if (paint.alpha > 0f) drawRoundRect(paint, cornerRadius = corner)
            drawContent()
            val color = lerp(restingOutline, outline, level)
            // With no resting width the outline keeps its full width and only fades in.
            val lineWidth = if (restingWidthPx == 0f) widthPx else restingWidthPx + (widthPx - restingWidthPx) * level
            // The stroke is skipped when it is as thick as the element's shorter side.
            if (color.alpha > 0f && lineWidth > 0f && size.minDimension > lineWidth) {
                // A stroke is centered on its path, so insetting by half the line width keeps it
                // inside the bounds; shrinking the corner by the same amount lines the stroke's
                // outer edge up with the fill's radius.
                val inset = lineWidth / 2f
                drawRoundRect(
                    color,
                    topLeft = Offset(inset, inset),
                    size = Size(size.width - lineWidth, size.height - lineWidth),
                    cornerRadius = CornerRadius((radiusPx - inset).coerceAtLeast(0f)),
                    style = Stroke(width = lineWidth)
                )
            }
        }
    }
}

@Composable
internal fun PosterSurface(
    modifier: Modifier,
    surface: Color,
    outline: Color,
    onClick: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // clickable makes the box focusable, and the onFocusChanged placed before it observes that
    // focus.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    val scale by animateFloatAsState(
        targetValue = if (focused) 1.025f else 1f,
        animationSpec = tween(durationMillis = 220),
        label = "Poster scale"
    )
    val highlight = tvHighlightLevel(if (focused) 1f else 0f)
    Box(
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
                // Clipping the scaled layer to the shape keeps the background and content inside
                // rounded corners.
                this.shape = shape
                clip = true
            }
            .background(surface)
            .clickable(
                interactionSource = null,
                indication = null,
                onClick = onClick
            )
    ) {
        Column(Modifier.fillMaxWidth(), content = content)
        // The overlay is drawn after the Column, so the border sits above the content.
        Box(
            Modifier
                .matchParentSize()
                .graphicsLayer {
                    alpha = highlight.value
                    // ModulateAlpha applies the alpha to the border's drawing directly instead of
                    // through an offscreen buffer.
                    compositingStrategy = CompositingStrategy.ModulateAlpha
                }
                .border(2.dp, outline, shape)
        )
    }
}
