/*
 * The player's track choices as the option panel reads them: the selection of one track type, the
 * video variants and their labels, and the calls that pick a track, toggle one track of an
 * adaptive group, or turn a track type off. Group indexes are positions in the player's current
 * track groups.
 */
package org.lanladex.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride

/** What the player has selected for one track type. */
internal class PlayerTrackSelection(private val model: LanladexModel, private val type: Int) {
    private val groups = model.player.currentTracks.groups
    val isEmpty: Boolean get() = groups.none { it.type == type && it.isSelected }
    /** Per group index: true where the group can switch between its tracks on its own. */
    val isAdaptive: List<Boolean> get() = groups.map { it.type == type && it.isAdaptiveSupported }
    fun isTrackSelected(index: Int): Boolean =
        groups.any { it.type == type && index < it.length && it.isTrackSelected(index) }
    fun hasOverride(groupIndex: Int): Boolean =
        groups.getOrNull(groupIndex)?.mediaTrackGroup in model.player.trackSelectionParameters.overrides
}

/** One video track offered in the quality panel. */
internal data class PlayerVariant(val trackGroupIndex: Int, val trackIndex: Int, val label: String)

internal fun LanladexModel.trackSelectionForType(type: Int) = PlayerTrackSelection(this, type)

internal val LanladexModel.playerVariants: List<PlayerVariant>
    get() = player.currentTracks.groups.flatMapIndexed { groupIndex, group ->
        if (group.type != androidx.media3.common.C.TRACK_TYPE_VIDEO) emptyList()
        else (0 until group.length).filter { group.isTrackSupported(it) }.map {
            PlayerVariant(groupIndex, it, group.trackName(it, group.type))
        }
    }

/** Labels a track of a group the player currently offers, as the panel rows name it. */
internal val LanladexModel.playerLabels: (TrackGroup, Int, Int) -> String
    get() = { group, index, type ->
        player.currentTracks.groups.firstOrNull { it.mediaTrackGroup == group }?.trackName(index, type)
            ?: "Дорожка ${index + 1}"
    }

internal fun LanladexModel.selectPlayerTrack(type: Int, groupIndex: Int, trackIndex: Int) {
    val group = player.currentTracks.groups.getOrNull(groupIndex) ?: return
    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
        .setTrackTypeDisabled(type, false)
        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, trackIndex))
        .build()
}

/** Null turns the track type off; an override turns it on with that track. */
internal fun LanladexModel.applyPlayerTextTrack(type: Int, track: TrackSelectionOverride?) {
    val builder = player.trackSelectionParameters.buildUpon().setTrackTypeDisabled(type, track == null)
    if (track != null) builder.setOverrideForType(track)
    player.trackSelectionParameters = builder.build()
}

/** The tracks of one group, when it is of the panel's type, each a single-choice row. */
@Composable
internal fun PlayerTrackRow(
    trackType: Int,
    rendererType: Int,
    group: TrackGroup,
    model: LanladexModel,
    labels: (TrackGroup, Int, Int) -> String,
    close: () -> Unit,
) {
    if (trackType != rendererType) return
    val groupIndex = model.player.currentTracks.groups.indexOfFirst { it.mediaTrackGroup == group }
    val selected = model.player.currentTracks.groups.getOrNull(groupIndex)
    Column {
        for (index in 0 until group.length) {
            TrackChip(labels(group, index, trackType), selected?.isTrackSelected(index) == true) {
                model.selectPlayerTrack(trackType, groupIndex, index)
                close()
            }
        }
    }
}

/**
 * A track of an adaptive group as a check row: it adds the track to or removes it from the group's
 * override, starting from the tracks now selected when the group has no override yet.
 */
@Composable
internal fun CheckFlagsButton(
    hasOverride: Boolean,
    trackGroupIndex: Int,
    trackIndex: Int,
    trackType: Int,
    selection: PlayerTrackSelection,
    label: String,
    checked: Boolean,
    model: LanladexModel,
) {
    Action(
        label,
        if (checked) Icons.Default.CheckBox else Icons.Default.CheckBoxOutlineBlank,
        Modifier.fillMaxWidth(),
        checked,
    ) {
        val group = model.player.currentTracks.groups.getOrNull(trackGroupIndex) ?: return@Action
        val current = model.player.trackSelectionParameters.overrides[group.mediaTrackGroup]?.trackIndices
            ?.takeIf { hasOverride }
            ?: (0 until group.length).filter { selection.isTrackSelected(it) }
        val chosen = if (checked) current - trackIndex else current + trackIndex
        val parameters = model.player.trackSelectionParameters.buildUpon().setTrackTypeDisabled(trackType, false)
        if (chosen.isEmpty()) parameters.clearOverridesOfType(trackType)
        else parameters.setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, chosen.distinct()))
        model.player.trackSelectionParameters = parameters.build()
    }
}
