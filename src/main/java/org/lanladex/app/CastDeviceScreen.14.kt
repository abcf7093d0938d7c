/*
 * Two private composables for the TV remote screen, both driven by the shared LanladexModel: a
 * volume control and a dialog for the pairing code. The volume control keeps only the in-progress
 * slider drag locally and sends every change to the model. The dialog appears only while the model
 * reports that pairing is underway, and disables its inputs while the model is loading.
 */
package org.lanladex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

@Composable
private fun RemoteVolume(model: LanladexModel, volume: TvVolume) {
    // Slider position while the user drags; null when not dragging.
    var dragValue by remember { mutableStateOf<Float?>(null) }
    // The level comes from the drag value first, then the model's displayed volume, then
    // volume.level, so the slider follows the finger and snaps back to the model value after
    // release.
    val level = dragValue ?: model.displayedTvVolume?.toFloat() ?: volume.level.toFloat()
    // The percentage is relative to max, not to the min..max span: level 7 with max 15 gives 700 /
    // 15 = 46.67, which rounds to 47%.
    val percent = ((level * 100f) / volume.max).roundToInt()
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(if (volume.player) "Громкость плеера" else "Громкость ТВ")
        Text("$percent%")
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // This button steps down by one through the model and is disabled once the level reaches
        // the minimum.
        IconButton(
            onClick = { model.adjustRemoteVolume(-1) },
            enabled = level > volume.min,
        ) { Icon(Icons.Default.Remove, contentDescription = "Тише") }
        // Dragging only updates dragValue, and the model receives a single rounded value when the
        // drag ends, after which dragValue is cleared.
        Slider(
            value = level,
            onValueChange = { dragValue = it },
            modifier = Modifier
                .weight(1f)
                .semantics { contentDescription = "Громкость" },
            valueRange = volume.min.toFloat()..volume.max.toFloat(),
            onValueChangeFinished = {
                dragValue?.let { model.setRemoteVolume(it.roundToInt()) }
                dragValue = null
            },
        )
        IconButton(
            onClick = { model.adjustRemoteVolume(1) },
            enabled = level < volume.max,
        ) { Icon(Icons.Default.Add, contentDescription = "Громче") }
    }
}

@Composable
private fun PairTvDialog(model: LanladexModel) {
    // Returning before remember drops the pin state when the dialog closes, so reopening it starts
    // with an empty field.
    if (!model.tvPairing) return
    var pin by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { model.closePairTv() },
        title = { Text("Введите код с телевизора") },
        text = {
            OutlinedTextField(
                value = pin,
                onValueChange = { value -> pin = value.filter { it.isLetterOrDigit() }.take(64) },
                label = { Text("Код") },
                singleLine = true,
                enabled = !model.tvLoading,
                modifier = Modifier.fillMaxWidth().semantics { contentDescription = "Код" },
            )
        },
        dismissButton = {
            TextButton(onClick = { model.closePairTv() }, enabled = !model.tvLoading) { Text("Отмена") }
        },
        confirmButton = {
            TextButton(onClick = { model.completePairing(pin) }, enabled = !model.tvLoading && pin.isNotEmpty()) {
                Text("Подключить")
            }
        },
    )
}
