/*
 * Shows a horizontal row of resume cards, one per History entry, each with a poster, a play icon,
 * a title, an episode and time line, and an optional progress bar; a click hands the entry to
 * model.resumeFromHome. Focus restoration is driven by model.returnToMediaCard, an identity
 * compared against each entry's resumeIdentity. The list first scrolls so the matching card is
 * composed, then that card requests focus one frame later and reports success through
 * model.didRestoreMediaCardFocus.
 */
package org.lanladex.app

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// "Продолжить просмотр" shelf on the home screen.
@Composable
internal fun ResumeShelf(model: LanladexModel, entries: List<History>) {
    val focusedIdentity = model.returnToMediaCard
    // Index of the card whose identity matches the one to restore focus to, or -1.
    val focusedIndex = entries.indexOfFirst { it.resumeIdentity == focusedIdentity }
    // indexOfFirst yields -1 when nothing matches, so the start index is clamped: no match starts
    // at 0, a match at 3 starts at 3.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = focusedIndex.coerceAtLeast(0))
    // The initial index only applies on first composition, so this reruns on a changed identity or
    // position and scrolls to the card; -1 does nothing.
    LaunchedEffect(focusedIdentity, focusedIndex) {
        if (focusedIndex >= 0) listState.scrollToItem(focusedIndex)
    }
    val colors = MaterialTheme.colorScheme
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Продолжить просмотр", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        // focusRestorer with focusGroup makes focus entering the row return to the child focused
        // last rather than the first visible one.
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .focusRestorer()
                .focusGroup(),
            state = listState,
            contentPadding = PaddingValues(horizontal = 5.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Keying by resume identity keeps each item's remembered FocusRequester with its entry
            // when the list reorders; identities must be unique, as LazyRow rejects duplicate
            // keys.
            itemsIndexed(entries, key = { _, history -> history.resumeIdentity }) { index, history ->
                val focusRequester = remember { FocusRequester() }
                // Only the card matching the restore identity launches the focus request.
                if (focusedIndex == index) {
                    LaunchedEffect(focusedIdentity) {
                        // Wait one frame, then clear the restore token only once
                        // focus is actually granted.
                        withFrameNanos { }
                        // If requestFocus returns false the model is not told, so the token stays
                        // set until the identity changes.
                        if (focusRequester.requestFocus()) model.didRestoreMediaCardFocus()
                    }
                }
                // Width is 45% of the row, capped at 350dp: a 1000dp row gives 450dp, cut to
                // 350dp.
                PosterSurface(
                    modifier = Modifier
                        .fillParentMaxWidth(0.45f)
                        .widthIn(max = 350.dp)
                        .focusRequester(focusRequester),
                    surface = colors.surfaceVariant,
                    outline = colors.primary,
                    onClick = { model.resumeFromHome(history) },
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(modifier = Modifier.size(80.dp), contentAlignment = Alignment.Center) {
                            Poster(history.media, Modifier.fillMaxSize())
                            // Drawn after the poster in the same Box, so the icon sits centered on
                            // top of it.
                            Icon(Icons.Default.PlayCircle, "Продолжить", modifier = Modifier.size(32.dp), tint = Color.White)
                        }
                        Column(modifier = Modifier.weight(1f).padding(top = 6.dp, end = 10.dp, bottom = 6.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                            // A series title wins over the media title.
                            Text(history.media.seriesTitle ?: history.media.title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            val remainingMin = history.remainingMinutes
                            // 12 remaining minutes gives "12 мин до конца"; null falls back to a
                            // label built from the saved position.
                            val watchStatus = remainingMin?.let { "$it мин до конца" } ?: viewingTimeLabel(history.position)
                            // listOfNotNull drops a missing episode label, so only the status
                            // shows without the separator.
                            Text(listOfNotNull(history.media.episodeLabel, watchStatus).joinToString(" · "), fontSize = 12.sp, lineHeight = 15.sp, color = colors.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            // The bar is drawn only when a resume fraction exists.
                            history.resumeFraction?.let { fraction ->
                                LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth().height(4.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}
