/*
 * Draws one episode tile for an episode grid and supplies the column rule for that grid.
 * episodeGridCells sizes the grid's columns, and EpisodeCard fills each cell from a Media, an
 * optional History and whether the episode is the current one. The card keeps its own focus flag,
 * which is fed by onFocusChanged and passed to focusPaint, so the tile's paint follows focus
 * without any state from the caller.
 */
package org.lanladex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlin.math.max

@Composable
fun episodeGridCells(): GridCells {
    // Columns are at least this many dp wide; larger font scales widen them so text still fits.
    val base = 152f
    val density = LocalDensity.current
    // max keeps small font scales from shrinking cells: at fontScale 1.3 the minimum is 197.6dp,
    // while at 0.85 it stays at 152dp.
    return GridCells.Adaptive((base * max(1f, density.fontScale)).dp)
}

@Composable
fun EpisodeCard(
    media: Media,
    history: History?,
    current: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(12.dp)
    val episodeNumber = media.episode
    val episodeTitle = episodeNumber?.let { "Серия $it" }
    // The episode's own name follows the series name after " · "
    val episodeName = media.title.substringAfter(" · ")
    // substringAfter returns the whole title when " · " is missing, so "Show · Pilot" gives
    // "Pilot" and "Pilot" stays "Pilot". Only a blank remainder, such as a title ending in " · ",
    // falls back to the episode text or the raw title.
    val title = episodeName.ifBlank { episodeTitle ?: media.title }
    // The label appears only when both numbers are known; season 1, episode 3 gives "S01E03".
    // padStart never truncates, so episode 123 gives "E123".
    val label = if (episodeNumber != null && media.season != null) {
        "S${media.season.toString().padStart(2, '0')}E${episodeNumber.toString().padStart(2, '0')}"
    } else {
        null
    }
    var focused by remember { mutableStateOf(false) }
    // Modifier order matters here: clip comes before focusPaint and clickable, so what they draw
    // after it, including the click indication, stays inside the 12dp rounded shape. For the
    // current episode, the semantics block also marks the tile as selected.
    Column(
        modifier
            .fillMaxWidth()
            .onFocusChanged { focused = it.isFocused }
            .clip(shape)
            .focusPaint(
                focused = focused,
                radius = 12.dp,
                outline = scheme.primary,
                fill = if (current) scheme.secondaryContainer else scheme.surface,
                focusFill = scheme.secondaryContainer,
                restingOutline = if (current) scheme.primary else scheme.outlineVariant,
                restingWidth = 1.dp,
            )
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { if (current) selected = true },
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .background(
                    Brush.linearGradient(listOf(scheme.secondaryContainer, scheme.surface)),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is placed first and the still is sized to the whole box, so the icon shows
            // through only when there is no still to draw over it.
            Icon(Icons.Default.PlayArrow, null, Modifier.size(30.dp), tint = scheme.primary)
            media.still?.let {
                AsyncImage(
                    model = it,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.matchParentSize(),
                )
            }
            // The episode badge uses primary container colours for the current episode and fixed
            // colours otherwise.
            episodeTitle?.let {
                Text(
                    it,
                    Modifier
                        .align(Alignment.TopStart)
                        .padding(6.dp)
                        .background(
                            if (current) scheme.primaryContainer else Color(0xED16111D),
                            RoundedCornerShape(6.dp),
                        )
                        .padding(horizontal = 6.dp, vertical = 3.dp),
                    color = if (current) scheme.onPrimaryContainer else Color.White,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                )
            }
            // A null history or an unwatched one shows no check mark.
            if (history?.watched == true) {
                Icon(
                    Icons.Default.Check,
                    null,
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .size(22.dp)
                        .background(Color(0xED16111D), RoundedCornerShape(6.dp))
                        .padding(3.dp),
                    tint = Color(0xFF9FE7B3),
                )
            }
        }
        Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // This skips the title when it is the same as the badge text, as when the "Серия N"
            // fallback was used, so the same words do not appear twice.
            if (title != episodeTitle) {
                Text(
                    title,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            label?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.labelSmall,
                    color = scheme.onSurfaceVariant,
                )
            }
            // A watched episode shows the watched text even if a position is stored. An unwatched
            // one shows its time only for a position above zero; otherwise this line is left
            // empty.
            history?.let {
                when {
                    it.watched -> Text(
                        "Просмотрено",
                        style = MaterialTheme.typography.labelMedium,
                        color = scheme.tertiary,
                    )

                    it.position > 0L -> Text(
                        viewingTimeLabel(it.position),
                        style = MaterialTheme.typography.labelMedium,
                        color = scheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
