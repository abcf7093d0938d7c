/*
 * Builds a modal bottom sheet of casting controls from the state held on LanladexModel.
 * CastControlsSheet reads castPlayback once and branches on it: with an active playback it hands
 * the body to CastPlaybackPreview, otherwise it shows the device name with a connection status
 * line. A local flag decides whether the sheet is composed at all, and the dismiss callback clears
 * it. The close button passes the sheet state and model to syncCastSheetState on a coroutine from
 * this composable's scope.
 */
package org.lanladex.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// Bottom sheet with the casting controls for the selected device.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CastControlsSheet(
    model: LanladexModel,
    deviceName: String,
    deviceReady: Boolean,
    onStopCast: () -> Unit,
    onOpenSettings: () -> Unit,
    sheetMaxHeight: Dp,
) {
    // Read once so the header icon, the settings label and the body branch all see the same value
    // during one composition.
    val playback = model.castPlayback
    val scope = rememberCoroutineScope()
    val colorScheme = MaterialTheme.colorScheme
    // The label is both the settings icon's content description and the text passed to the
    // preview, so it switches with whether playback is present.
    val settingsLabel = if (playback != null) "Управлять" else "Настроить подключение"
    // remember keeps the flag across recompositions; in this code only the dismiss lambda writes
    // it, always back to false.
    var showCastControlsSheet by remember { mutableStateOf(false) }

    // While the flag is false, neither the sheet nor its remembered sheet state is in composition,
    // so a sheet that appears again starts from a fresh state.
    if (showCastControlsSheet) {
        val controlsSheetState = rememberModalBottomSheetState()
        // Used as onDismissRequest, so a swipe or scrim tap clears the flag and the sheet leaves
        // composition on the next recomposition.
        val dismissControlsSheet = { showCastControlsSheet = false }
        ModalBottomSheet(
            onDismissRequest = dismissControlsSheet,
            sheetState = controlsSheetState,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = sheetMaxHeight),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, end = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Image(
                        painter = painterResource(R.drawable.ic_launcher_foreground),
                        contentDescription = null,
                        modifier = Modifier.size(32.dp),
                    )
                    Text(
                        text = "Просмотр на устройстве",
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 10.dp)
                            .semantics { heading() },
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // When playback is present, settings is reached through the preview instead,
                    // so the header icon appears only when nothing is playing.
                    if (playback == null) {
                        IconButton(onClick = onOpenSettings) {
                            Icon(Icons.Outlined.Settings, contentDescription = settingsLabel)
                        }
                    }
                    // The coroutine comes from rememberCoroutineScope, so it is tied to this
                    // composable's lifetime rather than to the click.
                    IconButton(
                        onClick = {
                            scope.launch { syncCastSheetState(controlsSheetState, model) }
                        },
                    ) {
                        Icon(Icons.Default.Close, contentDescription = "Закрыть")
                    }
                }
                // weight with fill = false lets the body take less than the remaining height and
                // scroll once header plus content exceed sheetMaxHeight, instead of always
                // stretching to fill it.
                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState())
                        .fillMaxWidth()
                        .padding(start = 20.dp, end = 20.dp, bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    if (playback != null) {
                        // The preview is capped at 55% of the sheet limit, so with a
                        // sheetMaxHeight of 600dp it gets at most 330dp, leaving room for the
                        // feedback text below.
                        CastPlaybackPreview(
                            model = model,
                            playback = playback,
                            deviceName = deviceName,
                            deviceReady = deviceReady,
                            onStopCast = onStopCast,
                            onOpenSettings = onOpenSettings,
                            settingsLabel = settingsLabel,
                            modifier = Modifier.heightIn(max = sheetMaxHeight * 0.55f),
                        )
                    } else {
                        // The when checks syncing first, so a ready device still shows
                        // "Подключаемся…" while syncingCastPlayback is true; only when neither
                        // holds does it report no connection.
                        Text(
                            text = "$deviceName · ${
                                when {
                                    model.syncingCastPlayback -> "Подключаемся…"
                                    deviceReady -> "Готов к просмотру"
                                    else -> "Нет связи с устройством"
                                }
                            }",
                            modifier = Modifier.padding(bottom = 10.dp),
                            color = colorScheme.onSurfaceVariant,
                        )
                    }
                    // Feedback is shown under either branch, and a blank or whitespace-only
                    // message is skipped.
                    if (model.remoteFeedback.isNotBlank()) {
                        Text(
                            text = model.remoteFeedback,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}
