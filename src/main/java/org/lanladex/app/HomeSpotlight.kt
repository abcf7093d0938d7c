/*
 * Renders a featured media card for the home screen. The card's artwork, darkening gradient and
 * text block adapt to the available width, and a click opens the title through the model. The card
 * also takes focus back when the model names it as the card to return to. The artwork prefers the
 * backdrop and falls back to the poster.
 */
package org.lanladex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

@Composable
fun Modifier.restoreMediaFocus(model: LanladexModel, media: Media): Modifier {
    // Remembered so that the requester attached by focusRequester below is the same one the effect
    // asks for focus.
    val requester = remember { FocusRequester() }
    // The model is told only when requestFocus succeeds, so on failure returnToMediaCard stays
    // set. The effect runs again only if media.identity changes or the card re-enters composition.
    if (model.returnToMediaCard == media.identity) {
        LaunchedEffect(media.identity) {
            withFrameNanos { }  // Focus can be requested only after the restored card is composed.
            if (requester.requestFocus()) model.didRestoreMediaCardFocus()
        }
    }
    return focusRequester(requester)
}

@Composable
fun HomeSpotlight(model: LanladexModel, media: Media) {
    val colors = MaterialTheme.colorScheme
    PosterSurface(
        modifier = Modifier.fillMaxWidth().restoreMediaFocus(model, media),
        surface = colors.surface,
        outline = colors.primary,
        onClick = { model.title(media) }
    ) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // The 500dp threshold picks the layout. At 720dp the card uses a horizontal scrim and
            // a text column 68% wide (about 490dp). At 360dp it uses a vertical scrim and a
            // full-width column.
            val wide = maxWidth >= 500.dp
            // The horizontal scrim is darkest on the left, behind the left-aligned text. The
            // vertical scrim is darkest at the bottom, where the column is anchored.
            val scrim = if (wide) Brush.horizontalGradient(
                listOf(Color(0xFF090D08), Color(0xFF090D08).copy(alpha = 0.73f), Color.Transparent)
            ) else Brush.verticalGradient(
                listOf(Color.Transparent, Color(0xFF090D08).copy(alpha = 0.64f), Color(0xFF090D08))
            )
            // Keyed on media.backdrop, so a new backdrop gets a fresh attempt instead of
            // inheriting an old failure. If the poster also fails, onError only sets the flag
            // again and nothing further changes.
            var backdropFailed by remember(media.backdrop) { mutableStateOf(false) }
            // Prefer the backdrop; fall back to the poster when it is missing or fails to load.
            val artwork = if (backdropFailed || media.backdrop == null) media.poster else media.backdrop
            AsyncImage(
                model = artwork,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.matchParentSize(),
                onError = { backdropFailed = true }
            )
            // Drawn after the image and before the column, so it darkens the artwork but not the
            // text.
            Box(Modifier.matchParentSize().background(scrim))
            Column(
                Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth(if (wide) 0.68f else 1f)
                    .heightIn(min = if (wide) 184.dp else 246.dp)
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(if (wide) 5.dp else 7.dp, Alignment.Bottom),
                horizontalAlignment = Alignment.Start
            ) {
                // Null parts are dropped. For example, showLabel null, kindLabel "Film", year null
                // and genres ["Drama"] give "Film · Drama". An empty genre list adds nothing.
                val meta = listOfNotNull(media.showLabel ?: media.kindLabel, media.year, media.genres.firstOrNull()).joinToString(" · ")
                Text(meta, color = colors.primary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    media.title,
                    color = Color.White,
                    fontSize = if (wide) 28.sp else 26.sp,
                    lineHeight = if (wide) 31.sp else 30.sp,
                    letterSpacing = (-0.6).sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = FontWeight.Bold
                )
                // A null or blank overview omits the line, so no empty gap is added by the
                // spacing.
                media.overview?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = colors.onSurface, fontSize = 14.sp, lineHeight = 19.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                // This label has no click handler of its own; the click is handled by the
                // enclosing PosterSurface.
                Text(
                    "Подробнее",
                    color = colors.onPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .padding(top = 5.dp)
                        .background(colors.primary, MaterialTheme.shapes.small)
                        .padding(horizontal = 18.dp, vertical = 9.dp)
                )
            }
        }
    }
}
