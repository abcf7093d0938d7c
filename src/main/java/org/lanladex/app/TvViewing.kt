/*
 * Turns viewing history into TV screens: a day-grouped history list and a grid of titles being
 * watched. tvHistoryItems sorts, deduplicates and dates raw History rows once per list, and
 * TvHistory shows the result in a LazyColumn. Below 680dp of width, each row stacks its title,
 * ratings and progress. Clicking a row opens the linking flow for unlinked records and the title
 * card otherwise. viewingClock turns millisecond positions into the clock strings that
 * ViewingPosition shows.
 */
package org.lanladex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Uses the Russian locale so that month and weekday names come out in Russian, matching the
 * Russian fallback labels. Each call builds a new formatter because SimpleDateFormat holds mutable
 * state.
 */
private fun dateFormat(zone: TimeZone, pattern: String): SimpleDateFormat =
    SimpleDateFormat(pattern, Locale.forLanguageTag("ru")).apply { timeZone = zone }

// Newest first, one entry per title (episodes collapse to their series);
// the date heading is set only on the first entry of each day.
internal fun tvHistoryItems(history: List<History>, zone: TimeZone = TimeZone.getDefault()): List<TvHistoryItem> {
    val day = dateFormat(zone, "d MMMM")
    val weekday = dateFormat(zone, "EEEE · yyyy")
    val time = dateFormat(zone, "HH:mm")
    // This compact pattern is used only as a grouping key for detecting where a new day begins,
    // never for display.
    val key = dateFormat(zone, "yyyyMMdd")
    // Holds the identities already emitted; because rows are visited newest first, the newest row
    // of each title is the one kept.
    val seen = mutableSetOf<String>()
    var current: String? = null
    // A missing updatedAt sorts as 0, so undated rows land at the end of the list.
    return history.sortedByDescending { it.updatedAt ?: 0L }.mapNotNull { row ->
        val card = row.media.parentSeries() ?: row.media
        // add returns false for an identity already present, which drops older episodes of a
        // series already shown.
        if (!seen.add(card.identity)) return@mapNotNull null
        // Zero and negative timestamps are treated as undated, the same as null.
        val date = row.updatedAt?.takeIf { it > 0 }?.let(::Date)
        // All undated rows share one key, so they get a single "Без даты" heading instead of one
        // per row. Example: rows at 10:00 and 08:00 on one day, then one from the day before, give
        // headings on the first and third rows only.
        val heading = date?.let(key::format) ?: "unknown"
        // current is overwritten on every row, so each row is compared with the row just above it.
        val changed = heading != current
        current = heading
        TvHistoryItem(
            row = row,
            card = card,
            date = if (changed) date?.let(day::format) ?: "Без даты" else null,
            caption = if (changed) date?.let(weekday::format) else null,
            time = date?.let(time::format)
        )
    }
}

internal fun viewingTimeLabel(ms: Long): String =
    viewingClock(ms)

/**
 * Negative input clamps to 0, and hours never wrap into days. Example: 3_725_000 ms is 3725 s,
 * giving "1:02:05"; 65_000 ms gives "1:05". Locale.ROOT keeps the digits ASCII whatever the device
 * locale.
 */
internal fun viewingClock(ms: Long): String {
    val seconds = (ms.coerceAtLeast(0L)) / 1_000L
    val hours = seconds / 3_600L
    val minutes = (seconds / 60L) % 60L
    val rest = seconds % 60L
    return if (hours > 0) {
        String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, rest)
    } else {
        String.format(Locale.ROOT, "%d:%02d", minutes, rest)
    }
}

@Composable
internal fun TvHistory(model: LanladexModel, history: List<History>) {
    // Recomputed only when a different history list is passed. The default time zone is read at
    // that moment.
    val rows = remember(history) { tvHistoryItems(history) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val compact = maxWidth < 680.dp
        LazyColumn(
            Modifier.fillMaxSize().focusRestorer(),
            contentPadding = PaddingValues(horizontal = 0.dp, vertical = 6.dp)
        ) {
            // Keys are unique here because tvHistoryItems already removed repeated identities, and
            // LazyColumn rejects duplicate keys.
            items(rows.size, key = { rows[it].card.identity }) { index ->
                TvHistoryRow(model, rows[index], compact)
            }
        }
    }
}

@Composable
internal fun TvHistoryRow(model: LanladexModel, item: TvHistoryItem, compact: Boolean) {
    val scheme = MaterialTheme.colorScheme
    val card = item.card
    val row = item.row
    // Per-row focus flag that feeds focusPaint, so the highlight follows D-pad focus.
    var focused by remember { mutableStateOf(false) }
    // date is non-null only on the first row of a day, so the divider separates days rather than
    // every row.
    if (item.date != null) {
        HorizontalDivider(color = scheme.outlineVariant)
    }
    // The first padding lies outside the click and focus modifiers and the last one inside them,
    // so the gaps between rows are not clickable.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 3.dp)
            .restoreMediaFocus(model, card)
            .onFocusChanged { focused = it.isFocused }
            .focusPaint(focused, 10.dp, scheme.primary, focusFill = scheme.surfaceVariant)
            .clickable(interactionSource = null, indication = null) {
                // Unlinked records open the linking flow instead of a title card that does not yet
                // exist for them.
                if (row.unlinkedRecord) model.startHistoryLink(row) else model.title(card)
            }
            .padding(horizontal = 10.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed width keeps posters aligned even on rows with no date heading.
        Column(Modifier.width(112.dp)) {
            item.date?.let { date ->
                Text(
                    text = date,
                    color = scheme.primary,
                    fontSize = 14.sp, fontWeight = FontWeight.Bold, lineHeight = 18.sp
                )
            }
            item.caption?.let { caption ->
                Text(
                    text = caption,
                    color = scheme.onSurfaceVariant,
                    fontSize = 11.sp, lineHeight = 16.sp
                )
            }
            // In compact mode the time moves under the date, because the trailing time column
            // exists only in the wide layout.
            if (compact) {
                item.time?.let {
                    Text(
                        text = it,
                        color = scheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                }
            }
        }
        Poster(card, Modifier.size(44.dp, 66.dp).clip(RoundedCornerShape(6.dp)))
        if (compact) {
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                ViewingTitle(card, row)
                // Ratings are left out for unlinked records, which have no linked card to rate.
                if (!row.unlinkedRecord) ViewingRatings(model, card)
                ViewingPosition(row, Modifier.fillMaxWidth())
            }
        } else {
            ViewingTitle(card, row, Modifier.weight(1f))
            if (!row.unlinkedRecord) ViewingRatings(model, card)
            ViewingPosition(row, Modifier.width(128.dp))
            // orEmpty keeps the 40dp column in place on undated rows, so the columns stay aligned.
            Text(
                text = item.time.orEmpty(),
                Modifier.width(40.dp),
                color = scheme.onSurfaceVariant,
                fontSize = 12.sp
            )
        }
    }
}

@Composable
internal fun ViewingRatings(model: LanladexModel, media: Media) {
    Box(Modifier.width(128.dp)) {
        val ratings = rememberLiveRatings(model, media, autoResolve = true)
        RatingBadges(ratings)
    }
}

@Composable
internal fun TvWatching(model: LanladexModel, rows: List<History>) {
    val scheme = MaterialTheme.colorScheme
    LazyVerticalGrid(
        columns = GridCells.Adaptive(300.dp),
        modifier = Modifier.fillMaxSize().focusRestorer(),
        contentPadding = PaddingValues(horizontal = 5.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The key collapses episodes to their series, the same rule tvHistoryItems uses for
        // identity.
        items(rows.size, key = { (rows[it].media.parentSeries() ?: rows[it].media).identity }) { index ->
            TvWatchingItem(rows[index], model, scheme)
        }
    }
}

@Composable
internal fun ViewingTitle(media: Media, history: History, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(
            media.title,
            fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 19.sp,
            overflow = TextOverflow.Ellipsis, maxLines = 2
        )
        // The episode comes from the history row's own media, because the card may be the parent
        // series. Example: episode 3 without a label in a 2021 series shows "Серия 3 · 2021". With
        // no episode, the kind label is used.
        val episode = history.media.episodeLabel ?: history.media.episode?.let { "Серия $it" }
        Text(
            listOfNotNull(episode ?: media.kindLabel, media.year).joinToString(" · "),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            lineHeight = 16.sp
        )
        // Marks records that still need linking, matching the action the row's click starts.
        if (history.unlinkedRecord) {
            Text(
                "Привязать к карточке",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 12.sp,
                lineHeight = 16.sp
            )
        }
    }
}

@Composable
internal fun ViewingPosition(history: History, modifier: Modifier) {
    val scheme = MaterialTheme.colorScheme
    if (history.watched) {
        Row(modifier, horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.CheckCircle, null, Modifier.size(16.dp), tint = scheme.primary)
            Text("Просмотрено", color = scheme.primary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    } else {
        // A zero or negative duration counts as unknown, so only the position is shown. The
        // position is then clamped to the duration. Example: a 5_000_000 ms position with a
        // 3_600_000 ms duration reads "1:00:00 / 1:00:00".
        val duration = history.duration?.takeIf { it > 0 }
        val position = duration?.let { minOf(history.position, it) } ?: history.position
        Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                if (duration == null) viewingClock(position) else {
                    "${viewingClock(position)} / ${viewingClock(duration)}"
                },
                fontSize = 12.sp, fontWeight = FontWeight.SemiBold, lineHeight = 16.sp
            )
            // The bar is drawn only when resumeFraction gives a value. Otherwise only the time
            // text is shown.
            history.resumeFraction?.let { progress ->
                LinearProgressIndicator(
                    { progress },
                    Modifier.fillMaxWidth().height(4.dp),
                    color = scheme.primary,
                    trackColor = scheme.outlineVariant,
                    drawStopIndicator = {}
                )
            }
        }
    }
}
