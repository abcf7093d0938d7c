/*
 * Builds the rows of the player's settings panels inside a lazy list. For each Panel value,
 * panelOptionItems adds rows for releases, track choices, the sleep timer or playback speed. Each
 * row is an Action that applies the choice to the model or player and then calls onDone. Track
 * rows read whatever Tracks groups the caller last stored in groupsHolder. Audio options come from
 * the model, while video and text rows map directly to group and index pairs, which trackName
 * labels.
 */
package org.lanladex.app

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.C
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Tracks
import com.google.common.collect.ImmutableList
import kotlin.math.abs

private fun LazyListScope.releasesHeader() {
    item { Text("Озвучка", color = PlayerMuted, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) }
}

private fun LazyListScope.releasesFooter() {
    item { Divider(Modifier.padding(top = 6.dp)) }
}

private fun LazyListScope.checkingOptionsNotice() {
    item {
        Text("Проверяю, какие озвучки сейчас дают поток… это может занять несколько секунд", color = PlayerMuted, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
    }
}

private fun LazyListScope.panelOptionItems(panel: Panel, model: LanladexModel, onDone: () -> Unit, groupsHolder: MutableState<ImmutableList<Tracks.Group>>) {
    when (panel) {
        Panel.QUALITY, Panel.AUDIO, Panel.SUBTITLES -> {
            // QUALITY maps to video tracks and AUDIO to audio tracks; anything else reaching this
            // branch, which here is only SUBTITLES, maps to text.
            val type = when (panel) { Panel.QUALITY -> C.TRACK_TYPE_VIDEO; Panel.AUDIO -> C.TRACK_TYPE_AUDIO; else -> C.TRACK_TYPE_TEXT }
            if (panel == Panel.QUALITY && model.releases.isNotEmpty()) {
                releasesHeader()
                // Rows are keyed by release id, so ids must be unique within model.releases,
                // because duplicate keys in a lazy list throw.
                items(model.releases, key = { it.id }) { release ->
                    Action(
                        label = release.name,
                        selected = model.selectedRelease == release.id,
                        onClick = { model.chooseRelease(release); onDone() },
                    )
                }
                releasesFooter()
            }
            if (panel == Panel.QUALITY && model.checkingOptions) {
                checkingOptionsNotice()
            }
            item {
                // For subtitles the first row turns the text track type off; for video it clears
                // overrides with the disabled flag false, which leaves automatic selection.
                val off = type == C.TRACK_TYPE_TEXT
                // remember keeps one lambda across recompositions while type, model and onDone
                // stay the same.
                val onClick = remember(type, model, onDone) {
                    {
                        // Audio is reset through the model rather than the track selection
                        // parameters, so the model's own audio state stays in step.
                        if (type == C.TRACK_TYPE_AUDIO) model.chooseAudio(null)
                        else model.player.trackSelectionParameters = model.player.trackSelectionParameters.buildUpon().clearOverridesOfType(type).setTrackTypeDisabled(type, off).build()
                        onDone()
                    }
                }
                Action(if (off) "Выключить" else "Авто", onClick = onClick)
            }
            // Для звука список вариантов строит модель из групп дорожек.
            if (type == C.TRACK_TYPE_AUDIO) {
                val options = model.audioOptions(groupsHolder.value)
                items(options) { opt ->
                    Action(
                        label = opt.label,
                        selected = opt.isSelected,
                        onClick = { model.chooseAudio(opt); onDone() },
                    )
                }
            } else {
                val groups = groupsHolder.value.filter { it.type == type }
                // Only supported tracks are listed; a group of length 3 whose track 1 is
                // unsupported yields the pairs (group, 0) and (group, 2).
                val options = groups.flatMap { group ->
                    (0 until group.length).filter { group.isTrackSupported(it) }.map { i -> group to i }
                }
                items(options) { (group, index) ->
                    val selected = group.isTrackSelected(index)
                    val lb = trackName(group, index, type)
                    val onClick = remember(group, index, type, model, onDone) {
                        { model.setTrack(group, index, type); onDone() }
                    }
                    Action(lb, selected = selected, onClick = onClick)
                }
            }
        }
        Panel.TIMER -> {
            // Values are minutes and are passed unchanged to model.timer.
            items(listOf(30, 60, 120, 180)) { min ->
                val onClick = remember(model, min, onDone) {
                    { model.timer(min); onDone() }
                }
                Action("$min минут", onClick = onClick)
            }
            // «До конца серии» — только когда играет эпизод.
            if (model.nowPlaying?.kind == "episode") {
                item {
                    // The row ending playback at the end of the episode calls timer with null.
                    val onClick = remember(model, onDone) { { model.timer(null); onDone() } }
                    Action("До конца серии", onClick = onClick)
                }
            }
            item {
                val onClick = remember(model, onDone) { { model.stopTimer(); onDone() } }
                Action("Выключить", onClick = onClick)
            }
        }
        Panel.SPEED -> items(listOf(0.75f, 1f, 1.25f, 1.5f, 2f)) { speed ->
            val onClick = remember(speed, model, onDone) {
                { model.player.setPlaybackParameters(PlaybackParameters(speed)); onDone() }
            }
            // Speeds are compared with a 0.01 tolerance, so a current speed of 1.2499 still marks
            // 1.25 as selected.
            Action("${speed}x", selected = abs(model.currentSpeed - speed) < 0.01f, onClick = onClick)
        }
        // The episodes panel adds no rows here.
        Panel.EPISODES -> Unit
    }
}

/** Имя дорожки для списка: название, язык и высота кадра (для видео); если пусто — «Дорожка N». */
private fun trackName(group: Tracks.Group, index: Int, type: Int): String {
    val f = group.getTrackFormat(index)
    // For a video track with no label, language "en" and height 1080, this gives "en · 1080p";
    // "und" and a height of zero or less are dropped.
    val parts = listOfNotNull(
        f.label,
        f.language?.takeIf { it != "und" },
        f.height.takeIf { type == C.TRACK_TYPE_VIDEO && it > 0 }?.let { "${it}p" },
    )
    // An empty parts list joins to an empty string, so index 1 falls back to "Дорожка 2".
    return parts.joinToString(" · ").ifBlank { "Дорожка ${index + 1}" }
}
