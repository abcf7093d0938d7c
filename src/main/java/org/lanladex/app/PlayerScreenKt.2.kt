/*
 * Builds the player's action entries and its time row from state owned by the caller. Every entry
 * takes the same shared state: a map of FocusRequester keyed by Panel, the open-panel holder, and
 * the two interaction values. On click, an entry writes its own Panel into the shared panel state
 * and then passes the interaction values to touch. The time row only reads the model and the
 * position values. It never writes to them.
 */
package org.lanladex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import kotlin.math.abs

// Entries of the player's action list (episodes, audio, subtitles, quality,
// speed, timer), each opening its panel, and the row that shows the current
// time with its offset.
@Composable
fun LazyItemScope.episodesItem(
    focusRequesters: Map<Panel, FocusRequester>,
    panel: MutableState<Panel?>,
    anyInteraction: MutableState<Boolean>,
    lastInteraction: MutableLongState,
) = Action(
    "Серии", Icons.Default.VideoLibrary,
    Modifier.focusRequester(focusRequesters.getValue(Panel.EPISODES)),
) { panel.value = Panel.EPISODES; touch(anyInteraction, lastInteraction) }

/**
 * The map must hold a key for Panel.AUDIO. Otherwise getValue throws NoSuchElementException while
 * this item is being composed.
 */
@Composable
fun LazyItemScope.audioItem(
    focusRequesters: Map<Panel, FocusRequester>,
    panel: MutableState<Panel?>,
    anyInteraction: MutableState<Boolean>,
    lastInteraction: MutableLongState,
) = Action(
    "Аудио", Icons.Default.Audiotrack,
    Modifier.focusRequester(focusRequesters.getValue(Panel.AUDIO)),
) { panel.value = Panel.AUDIO; touch(anyInteraction, lastInteraction) }

/**
 * Writing Panel.SUBTITLES replaces whatever panel was open before, because the shared holder keeps
 * only one Panel at a time.
 */
@Composable
fun LazyItemScope.subtitlesItem(
    focusRequesters: Map<Panel, FocusRequester>,
    panel: MutableState<Panel?>,
    anyInteraction: MutableState<Boolean>,
    lastInteraction: MutableLongState,
) = Action(
    "Субтитры", Icons.Default.Subtitles,
    Modifier.focusRequester(focusRequesters.getValue(Panel.SUBTITLES)),
) { panel.value = Panel.SUBTITLES; touch(anyInteraction, lastInteraction) }

/**
 * The label reads as "video track", but clicking it opens Panel.QUALITY. It needs a Panel.QUALITY
 * requester in the map.
 */
@Composable
fun LazyItemScope.qualityItem(
    focusRequesters: Map<Panel, FocusRequester>,
    panel: MutableState<Panel?>,
    anyInteraction: MutableState<Boolean>,
    lastInteraction: MutableLongState,
) = Action(
    "Видеодорожка", Icons.Default.HighQuality,
    Modifier.focusRequester(focusRequesters.getValue(Panel.QUALITY)),
) { panel.value = Panel.QUALITY; touch(anyInteraction, lastInteraction) }

/**
 * This follows the same order as the other entries: set the panel first, then call touch with the
 * interaction values.
 */
@Composable
fun LazyItemScope.speedItem(
    focusRequesters: Map<Panel, FocusRequester>,
    panel: MutableState<Panel?>,
    anyInteraction: MutableState<Boolean>,
    lastInteraction: MutableLongState,
) = Action(
    "Скорость", Icons.Default.Speed,
    Modifier.focusRequester(focusRequesters.getValue(Panel.SPEED)),
) { panel.value = Panel.SPEED; touch(anyInteraction, lastInteraction) }

/**
 * This entry opens Panel.TIMER. Like the others, it fails at composition if the map has no
 * requester for that key.
 */
@Composable
fun LazyItemScope.timerItem(
    focusRequesters: Map<Panel, FocusRequester>,
    panel: MutableState<Panel?>,
    anyInteraction: MutableState<Boolean>,
    lastInteraction: MutableLongState,
) = Action(
    "Таймер сна", Icons.Default.Bedtime,
    Modifier.focusRequester(focusRequesters.getValue(Panel.TIMER)),
) { panel.value = Panel.TIMER; touch(anyInteraction, lastInteraction) }

/**
 * Lays out two texts side by side, 10.dp apart. The first is the position being shown, and the
 * second is the signed offset, styled in the theme's primary colour.
 */
@Composable
fun timeRow(model: LanladexModel, positionCommit: Long, intendedPosition: MutableState<Long?>) =
    Row(
        modifier = Modifier.padding(horizontal = 15.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A non-null intendedPosition takes precedence over model.position, so a pending target is
        // shown before the model reaches it.
        Text(timeLabel(intendedPosition.value ?: model.position))
        Text(
            (if (positionCommit < 0) "\u2212" else "+") + timeLabel(abs(positionCommit)),
            color = MaterialTheme.colorScheme.primary,
        )
    }
