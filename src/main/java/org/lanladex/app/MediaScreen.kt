/*
 * The title card (Screen.MEDIA) for model.details: poster, title, kind and genres, the ratings
 * (RatingBadges), the overview and the card's actions (play, or continue a series; the trailer,
 * opened with ACTION_VIEW; the favourite toggle; the playlist picker). A series adds its seasons as
 * a row of SeasonItemContent entries, kept in view by scrollToSeason, and the season's episodes as
 * EpisodeCards in an episodeGridCells grid, each with its history row for the watched progress.
 * The model's note shows under the actions.
 */
package org.lanladex.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Draws the whole card as one LazyVerticalGrid whose columns come from episodeGridCells. The
 * header, the season row and the "episodes" label each span every column, so only EpisodeCards
 * share a row. The screen holds two local flags: noApp, set when no app can open the trailer link,
 * and picking, which shows PlaylistPicker. picking is keyed on the title's identity. Season
 * scrolling runs in a LaunchedEffect keyed on the active season and the season list. Clicks call
 * the model directly: continueSeries or play, toggleFavorite, and play(episode).
 */
@Composable
internal fun MediaScreen(model: LanladexModel) {
    // With no details the screen draws nothing, so no dialog or picker can show.
    val media = model.details ?: return
    val colors = MaterialTheme.colorScheme
    val context = LocalContext.current
    val noApp = remember { mutableStateOf(false) }
    // Keyed on identity, so opening another title closes any open playlist picker.
    val picking = remember(media.identity) { mutableStateOf(false) }
    val ratings = rememberLiveRatings(model, media, true)
    val seasons = rememberLazyListState()
    // Runs again whenever the active season or the list of season numbers changes, so a newly
    // loaded season list is scrolled too.
    LaunchedEffect(model.activeSeason, model.seasonNumbers) { scrollToSeason(model, model.activeSeason, seasons) }
    // maxLineSpan makes an item take a whole row, whatever number of columns the adaptive grid
    // chooses.
    val full: LazyGridItemSpanScope.() -> GridItemSpan = { GridItemSpan(maxLineSpan) }
    LazyVerticalGrid(
        columns = episodeGridCells(),
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(span = full) {
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                // 180 dp wide at 2:3 makes the poster 270 dp tall.
                Poster(media, Modifier.width(180.dp).aspectRatio(2f / 3f).clip(RoundedCornerShape(12.dp)))
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(media.titleWithYear, style = MaterialTheme.typography.headlineSmall, color = colors.onBackground)
                    // Empty parts drop out. For example, genres [драма] with runtime 120 end the
                    // line with "· драма · 120 мин"; with a null runtime the minutes are left off.
                    Text(
                        (listOf(media.kindLabel) + media.genres + listOfNotNull(media.runtime?.let { "$it мин" })).joinToString(" · "),
                        style = MaterialTheme.typography.bodyMedium,
                        color = colors.onSurfaceVariant,
                    )
                    RatingBadges(ratings)
                    media.overview?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = colors.onBackground) }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // A series plays from where its history continues; a film or episode plays itself.
                        Action("Смотреть", Icons.Default.PlayArrow) {
                            if (media.kind == "tv") model.continueSeries(media) else model.play(media)
                        }
                        // The trailer button appears only when the model has a trailer URL.
                        model.trailerUrl?.let { url ->
                            FilledTonalButton(
                                onClick = {
                                    try {
                                        // startActivity throws ActivityNotFoundException when no
                                        // installed app handles ACTION_VIEW for this URI. That
                                        // case raises the "no app" dialog instead of crashing.
                                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                    } catch (_: ActivityNotFoundException) {
                                        noApp.value = true
                                    }
                                },
                                content = trailerButtonText,
                            )
                        }
                        // Titles marked localOnly get neither the favourite toggle nor the
                        // playlist action.
                        if (!media.localOnly) {
                            // Worked out on each composition from favoriteEntry, so the label, the
                            // icon and the selected state change together after toggleFavorite.
                            val favorite = model.favoriteEntry(media) != null
                            Action(
                                if (favorite) "В избранном" else "В избранное",
                                if (favorite) Icons.Default.Favorite else Icons.Outlined.FavoriteBorder,
                                selected = favorite,
                            ) { model.toggleFavorite(media) }
                            Action("В плейлист", Icons.Default.PlaylistAdd) { picking.value = true }
                        }
                    }
                    // Blank notes are skipped, and any other note shows in the error colour.
                    if (model.note.isNotBlank()) Text(model.note, color = colors.error)
                }
            }
        }
        // Seasons and episodes are added only for kind "tv", so films show only the header item.
        if (media.kind == "tv") {
            item(span = full) {
                LazyRow(state = seasons, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(model.seasonNumbers.size) { index ->
                        SeasonItemContent(model.seasonNumbers, model.activeSeason, model)(this, index, currentComposer, 0)
                    }
                }
            }
            item(span = full) { episodesText() }
            // Keys are episode identities, so the cards keep their state when the list changes.
            // Each card gets the first history row whose media matches it, and it is marked
            // selected when it matches selectedEpisode.
            items(model.episodes, key = { it.identity }) { episode ->
                EpisodeCard(
                    episode,
                    model.historyRows.firstOrNull { it.media.matches(episode) },
                    model.selectedEpisode?.matches(episode) == true,
                ) { model.play(episode) }
            }
        }
    }
    // Both dismissing and "Закрыть" only clear the flag.
    if (noApp.value) {
        AlertDialog(
            onDismissRequest = { noApp.value = false },
            text = noAppForLinkText,
            confirmButton = { TextButton(onClick = { noApp.value = false }) { Text("Закрыть") } },
        )
    }
    // The picker's callback clears picking, which removes the picker from composition.
    if (picking.value) PlaylistPicker(model, media) { picking.value = false }
}
