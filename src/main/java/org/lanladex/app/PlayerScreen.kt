/*
 * Builds parts of the player overlay: a readout of the current brightness or volume level during a
 * gesture, and a gear button that opens a dropdown of settings panels. The dropdown keeps no open
 * state of its own. The caller passes in expanded and gets every action back through the onOpen,
 * onDismiss, onSelect and onRotate callbacks. resetOnPlayerTap hands a chosen panel back through
 * shared state: it clears activePanel, calls playerScreenTouch and then sets requestedPanel.
 */
package org.lanladex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.material.icons.automirrored.filled.RotateRight
import androidx.compose.material.icons.filled.Brightness6
import androidx.compose.material.icons.filled.ClosedCaption
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
private fun GestureLevelIndicator(level: GestureLevel) {
    Row(
        Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // One brightness flag picks both the icon and the label, so any level whose brightness is
        // false is shown as volume.
        Icon(if (level.brightness) Icons.Default.Brightness6 else Icons.Default.VolumeUp, null)
        // percent is printed as given, with no clamping. A brightness level with percent 65 reads
        // "Яркость 65%".
        Text("${if (level.brightness) "Яркость" else "Громкость"} ${level.percent}%")
    }
}

@Composable
private fun PlaybackSettings(
    expanded: Boolean,
    hasEpisodes: Boolean,
    onOpen: () -> Unit,
    onDismiss: () -> Unit,
    onSelect: (Panel) -> Unit,
    onRotate: () -> Unit
) {
    // The Box anchors the DropdownMenu to the gear button, so the menu opens from it.
    Box {
        IconButton(onClick = onOpen) { Icon(Icons.Default.Settings, "Настройки воспроизведения", tint = Color.White) }
        // widthIn sets only a minimum width of 190 dp, so longer labels can make the menu wider.
        DropdownMenu(expanded = expanded, onDismissRequest = onDismiss, modifier = Modifier.widthIn(min = 190.dp)) {
            PlaybackSettingsItems(onSelect, hasEpisodes, onRotate)
        }
    }
}

@Composable
private fun ColumnScope.PlaybackSettingsItems(onSelect: (Panel) -> Unit, hasEpisodes: Boolean, onRotate: () -> Unit) {
    DropdownMenuItem({ Text("Звуковая дорожка") }, { onSelect(Panel.AUDIO) }, leadingIcon = { Icon(Icons.Default.GraphicEq, null) })
    DropdownMenuItem({ Text("Субтитры") }, { onSelect(Panel.SUBTITLES) }, leadingIcon = { Icon(Icons.Default.ClosedCaption, null) })
    DropdownMenuItem({ Text("Качество видео") }, { onSelect(Panel.QUALITY) }, leadingIcon = { Icon(Icons.Default.HighQuality, null) })
    DropdownMenuItem({ Text("Скорость") }, { onSelect(Panel.SPEED) }, leadingIcon = { Icon(Icons.Default.Speed, null) })
    // When hasEpisodes is false, the episodes entry is left out, and the menu shows six items
    // instead of seven.
    if (hasEpisodes) DropdownMenuItem({ Text("Серии") }, { onSelect(Panel.EPISODES) }, leadingIcon = { Icon(Icons.AutoMirrored.Filled.PlaylistPlay, null) })
    DropdownMenuItem({ Text("Расширенные настройки") }, { onSelect(Panel.ADVANCED) }, leadingIcon = { Icon(Icons.Default.Tune, null) })
    // Rotation is not a Panel, so this item calls onRotate directly. None of these items closes
    // the menu itself; that is left to the callbacks.
    DropdownMenuItem({ Text("Поворот видео") }, onRotate, leadingIcon = { Icon(Icons.AutoMirrored.Filled.RotateRight, null) })
}

// Closes the current panel, keeps the controls visible and switches to the given panel.
private fun resetOnPlayerTap(
    panel: Panel,
    activePanel: MutableState<Panel?>,
    controlsVisible: MutableState<Boolean>, lastInteractionAt: MutableLongState,
    requestedPanel: MutableState<Panel?>
) {
    // Only requestedPanel receives the new panel, while activePanel is just cleared, so the actual
    // switch is left to whatever code reads requestedPanel.
    activePanel.value = null
    playerScreenTouch(controlsVisible, lastInteractionAt)
    requestedPanel.value = panel
}
