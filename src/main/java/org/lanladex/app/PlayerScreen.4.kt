/*
 * Renders the option list for an open player side panel, picking its content by which Panel is
 * shown. The episodes panel lays out the model's episodes in a height-capped grid, scrolled to and
 * focused on the item now playing. Other panels list player track groups or quality variants in a
 * capped column. Track groups are copied from a player listener into Compose state so the lists
 * recompose when tracks change. Every pick goes through the model and then calls close to dismiss
 * the panel.
 */
package org.lanladex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.Tracks

/**
 * Shared cap so neither the grid nor the column grows past this height; longer lists scroll inside
 * it.
 */
private val PanelMaxHeight = 265.dp

@Composable
private fun PanelOptions(model: LanladexModel, panel: Panel, close: () -> Unit) {
    if (panel == Panel.EPISODES) {
        val episodes = model.episodes
        // indexOfFirst gives -1 when nothing matches or nowPlaying is null, and coerceAtLeast pins
        // that to 0; for example, with five episodes and no match the grid starts at index 0.
        val startIndex = episodes.indexOfFirst { model.nowPlaying?.matches(it) == true }.coerceAtLeast(0)
        // Opens scrolled to the current episode.
        val gridState = rememberLazyGridState(initialFirstVisibleItemIndex = startIndex)
        // Focus moves to the current episode once the grid has been laid out.
        val firstFocus = remember { FocusRequester() }
        LazyVerticalGrid(
            columns = episodeGridCells(),
            modifier = Modifier.heightIn(max = PanelMaxHeight),
            state = gridState,
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keying by id keeps each item's state and focus tied to its episode rather than to
            // its position in the list.
            items(episodes, key = { it.id }) { media ->
                PanelOptionsEpisodeItem(
                    media = media,
                    startIndex = startIndex,
                    firstFocus = firstFocus,
                    model = model,
                    episodes = episodes,
                    close = close,
                )
            }
        }
        // Skipped on an empty list, since no item would carry firstFocus for requestFocus to act
        // on.
        if (episodes.isNotEmpty()) {
            val current = episodes.getOrNull(startIndex)
            // Keyed by the current episode's id, so focus is requested again only when that
            // episode changes, not on every recomposition.
            LaunchedEffect(current?.id) {
                // Waiting one frame lets the grid compose the item holding firstFocus before focus
                // is requested.
                withFrameNanos {}
                firstFocus.requestFocus()
            }
        }
        // Returning here keeps the episodes panel from registering the track listener and building
        // the column below.
        return
    }
    // Track groups are kept in state; the listener below updates them.
    val player = model.player
    // remember is keyed by the player, so a new player instance starts from its own current
    // groups.
    var tracks by remember(player) { mutableStateOf(model.player.currentTracks.groups) }
    // The listener is removed on dispose or when the player changes, so a replaced player no
    // longer writes into this state.
    DisposableEffect(model.player) {
        val listener = object : Player.Listener {
            override fun onTracksChanged(currentTracks: Tracks) {
                tracks = currentTracks.groups
            }
        }
        model.player.addListener(listener)
        onDispose { model.player.removeListener(listener) }
    }
    // Quality options are loaded by the model for the item now playing.
    if (panel == Panel.QUALITY) {
        // Reloads only when the identity of the item now playing changes.
        LaunchedEffect(model.nowPlaying?.identity) { model.loadPlayerVariants() }
    }
    LazyColumn(
        modifier = Modifier.heightIn(max = PanelMaxHeight),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        when (panel) {
            Panel.SUBTITLES -> {
                item {
                    // Off shows as selected when no text track is selected; picking it passes null
                    // to applyPlayerTextTrack and then closes the panel.
                    TrackChip("Off", model.trackSelectionForType(C.TRACK_TYPE_TEXT).isEmpty) {
                        model.applyPlayerTextTrack(azzyplayer.index(C.TRACK_TYPE_TEXT), null)
                        close()
                    }
                }
                val trackList = tracks
                val indexTypeText = azzyplayer.index(C.TRACK_TYPE_TEXT)
                items(trackList) { group ->
                    PlayerTrackRow(group.trackType, indexTypeText, group.mediaTrackGroup, model, model.playerLabels, close)
                }
            }

            Panel.AUDIO -> {
                val trackList = tracks
                val indexTypeAudio = azzyplayer.index(C.TRACK_TYPE_AUDIO)
                items(trackList) { group ->
                    PlayerTrackRow(group.trackType, indexTypeAudio, group.mediaTrackGroup, model, model.playerLabels, close)
                }
            }

            else -> {
                val indexTypeVideo = azzyplayer.index(C.TRACK_TYPE_VIDEO)
                val variants = model.playerVariants
                items(variants) { variant ->
                    val selection = model.trackSelectionForType(C.TRACK_TYPE_VIDEO)
                    // Non-adaptive groups get a single-choice chip that selects one track and
                    // closes; adaptive groups get a CheckFlagsButton that is handed the whole
                    // selection and whether the group has an override.
                    if (!selection.isAdaptive[variant.trackGroupIndex]) {
                        TrackChip(
                            label = variant.label,
                            selected = selection.isTrackSelected(variant.trackIndex),
                            onPicked = {
                                model.selectPlayerTrack(indexTypeVideo, variant.trackGroupIndex, variant.trackIndex)
                                close()
                            },
                        )
                    } else {
                        CheckFlagsButton(
                            hasOverride = selection.hasOverride(variant.trackGroupIndex),
                            trackGroupIndex = variant.trackGroupIndex,
                            trackIndex = variant.trackIndex,
                            trackType = indexTypeVideo,
                            selection = selection,
                            label = variant.label,
                            checked = selection.isTrackSelected(variant.trackIndex),
                            model = model,
                        )
                    }
                }
            }
        }
    }
}
