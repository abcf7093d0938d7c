/*
 * Builds a modal bottom sheet for controlling playback on a paired cast target, along with small
 * helpers for a mini bar. CastControlsSheet reads everything it shows from LanladexModel: the
 * pair, online and availability flags, the custom-controls switch and the remote playback state.
 * It closes itself by clearing remoteControlsOpen, and it hands off to the device list by also
 * setting devicesOpen. Two effects run alongside the UI: one syncs playback when the pair id
 * changes, and one polls the TV while custom controls are on. A local flag gates a settings dialog
 * drawn outside the sheet.
 */
package org.lanladex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Mini bar drag: accumulates the drag offset.
private fun addMiniBarDrag(state: MutableFloatState, delta: Float) {
    // No clamping is applied, so the state holds the running sum of every delta; starting at 0,
    // deltas of -12 and then 5 leave -7.
    state.floatValue += delta
}

// Mini bar play button: pauses a playing remote, otherwise resumes it.
private fun toggleRemotePlayback(model: LanladexModel, playback: RemotePlayback?) {
    // A null playback counts as not playing, so an unknown state sends the resume command.
    model.remote(if (playback?.playing == true) "pause" else "resume")
}

/**
 * Uses the same null rule as toggleRemotePlayback, so the pause icon appears exactly when a tap
 * would send pause.
 */
@Composable
private fun RemotePlayPauseIcon(playback: RemotePlayback?) {
    if (playback?.playing == true) {
        Icon(Icons.Outlined.Pause, "Пауза")
    } else {
        Icon(Icons.Outlined.PlayArrow, "Играть")
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CastControlsSheet(model: LanladexModel) {
    val pair = model.playbackPair ?: return
    // Only an explicit false from tvOnline hides the sheet; a null online state still lets it
    // render.
    if (!model.remoteControlsOpen || model.tvOnline == false) return
    val deviceName = model.castDeviceName(pair)
    val tvConnected = model.castAvailable
    val playback = model.remotePlayback
    val scheme = MaterialTheme.colorScheme
    // Skipping the partially expanded state makes the sheet open fully, and hide() goes straight
    // to hidden.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    val showSettings = remember { mutableStateOf(false) }
    // Because hide() suspends until the animation ends, the flags flip only after the sheet is
    // gone, so the device list never opens underneath it.
    val openDevices: () -> Unit = remember(scope, sheetState, model) {
        {
            scope.launch {
                sheetState.hide()
                model.remoteControlsOpen = false
                model.devicesOpen = true
            }
        }
    }
    // Custom controls need both a reachable cast target and the tvControls switch; if either is
    // missing, the sheet falls back to the plain playback settings.
    val showCustom = tvConnected && model.tvControls
    val optionsLabel = if (showCustom) "Настройки пульта" else "Настройки устройств"
    // With custom controls the settings dialog opens, otherwise the device list.
    val onOptions: () -> Unit = remember(showCustom, openDevices) {
        { if (showCustom) showSettings.value = true else openDevices() }
    }
    val handleHeight = 18.dp
    val density = LocalDensity.current
    val screenHeight = with(density) { LocalWindowInfo.current.containerSize.height.toDp() }
    val safeBottom = with(density) { WindowInsets.safeDrawing.getBottom(density).toDp() }
    // The sheet is capped at 82% of the window height, minus the drag handle and the bottom inset,
    // and floored at zero; an 800dp window with a 24dp inset gives 656 - 18 - 24 = 614dp.
    val maxSheetHeight = (screenHeight * 0.82f - handleHeight - safeBottom).coerceAtLeast(0.dp)

    // Sync cast playback whenever the paired device changes.
    val pairId = pair.getString("id")
    LaunchedEffect(pairId) {
        model.syncCastPlayback()
    }

    // While custom controls are on, probe the TV every 5 s.
    LaunchedEffect(model.tvControls) {
        // The effect restarts whenever tvControls changes, and it returns at once when the switch
        // is off. The first probe comes after 5 s rather than immediately, and the loop ends only
        // when the key changes or the sheet leaves composition, because delay is cancellable.
        if (!model.tvControls) return@LaunchedEffect
        while (true) {
            delay(5_000)
            model.probeTv()
        }
    }

    // A swipe or scrim dismissal has already hidden the sheet, so onDismissRequest only clears the
    // open flag.
    ModalBottomSheet(
        onDismissRequest = { model.remoteControlsOpen = false },
        sheetState = sheetState,
        sheetMaxWidth = 520.dp,
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp, bottomStart = 0.dp, bottomEnd = 0.dp),
        containerColor = scheme.surface,
        tonalElevation = 0.dp,
        scrimColor = Color.Black.copy(alpha = 0.46f),
        dragHandle = {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(handleHeight),
                contentAlignment = Alignment.Center
            ) {
                Box(
                    Modifier
                        .size(width = 36.dp, height = 4.dp)
                        .background(scheme.onSurfaceVariant.copy(alpha = 0.4f), RoundedCornerShape(2.dp))
                )
            }
        }
    ) {
        // The height cap combined with verticalScroll lets content taller than maxSheetHeight
        // scroll inside the sheet rather than push it off screen.
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = maxSheetHeight)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            CastSeekProgress(model, playback, live = false)

            Text(
                "УПРАВЛЕНИЕ ЭКРАНОМ",
                fontSize = 12.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 0.7.sp,
                color = scheme.onSurfaceVariant
            )
            // The device name is tappable only when a cast target is available, and tapping it
            // runs the same hand-off to the device list as openDevices.
            Text(
                text = if (tvConnected) deviceName else "Приложение на телефоне",
                fontSize = 28.sp,
                lineHeight = 34.sp,
                fontWeight = FontWeight.Black,
                color = scheme.onSurface,
                modifier = Modifier.clickable(enabled = tvConnected, onClick = openDevices)
            )

            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = optionsLabel,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = scheme.onSurface,
                    modifier = Modifier
                        .weight(1f)
                        .clickable(onClick = onOptions)
                        .padding(end = 14.dp)
                )
                // Closing follows the same hide-then-clear order as openDevices but leaves
                // devicesOpen untouched.
                Text(
                    text = "Закрыть",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = scheme.error,
                    modifier = Modifier
                        .fillMaxHeight()
                        .clickable {
                            scope.launch { sheetState.hide(); model.remoteControlsOpen = false }
                        }
                        .padding(vertical = 4.dp)
                )
            }

            // Exactly one surface is shown here; with custom controls, the playback settings are
            // reached only through the dialog opened by onOptions.
            if (showCustom) CastCustomControlsSurface(model)
            else CastPlaybackSettingsSurface(model)

            // The launcher apps appear only when castAvailable is true, matching the tappable
            // device name.
            if (tvConnected) {
                CastLauncherApps(model)
            }
            Spacer(Modifier.height(18.dp))
        }
    }

    // Only onOptions sets this flag, and only when showCustom is true; the dialog is drawn outside
    // the sheet's content.
    if (showSettings.value) {
        AlertDialog(
            onDismissRequest = { showSettings.value = false },
            confirmButton = {
                TextButton(onClick = { showSettings.value = false }) { Text("Готово") }
            },
            title = { Text("Настройки пульта", fontWeight = FontWeight.ExtraBold) },
            text = { CastPlaybackSettingsSurface(model) }
        )
    }
}
