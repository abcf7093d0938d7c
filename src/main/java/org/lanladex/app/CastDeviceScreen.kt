/*
 * Shows the TV devices paired for casting and lets the user remove one after a confirmation
 * dialog. Each entry of model.pairs is a JSON object with an "id", a boolean "confirmed" flag and
 * an optional "name". The entries are split into a confirmed group and an unconfirmed group, and
 * each group is drawn as its own section of one LazyColumn. A row's delete button only stores that
 * pair's id. The dialog then finds the pair by that id and calls model.removePair when the user
 * confirms. The screen also shows loading, error-with-retry and empty-list states, and the pairing
 * dialog while model.pairingDialogOpen is set.
 */
package org.lanladex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Casting is possible while connected to the remote and the TV is not known to be offline.
private val LanladexModel.castAvailable: Boolean
    get() = connectedToRemote && tvOnline != false

@Composable
fun CastDeviceScreen(model: LanladexModel) {
    val scheme = MaterialTheme.colorScheme
    // Split the pairs into confirmed and unconfirmed devices, recomputed when the pairs change.
    val (trusted, unconfirmed) = remember(model.pairs) {
        val trusted = arrayListOf<JSONObject>()
        val unconfirmed = arrayListOf<JSONObject>()
        for (pair in model.pairs) {
            // getBoolean throws if a pair has no boolean "confirmed" field, so every pair must
            // carry one. Within each group, pairs keep their order from model.pairs.
            if (pair.getBoolean("confirmed")) trusted.add(pair) else unconfirmed.add(pair)
        }
        trusted to unconfirmed
    }
    // With no playback pair this is null, which matches no id, so no row is highlighted.
    val activePairId = model.playbackPair?.getString("id")
    // This is true only once loading has finished with zero pairs. Before that, both lists are
    // also empty, but the empty card stays hidden.
    val emptyDevices = model.pairsLoaded && trusted.isEmpty() && unconfirmed.isEmpty()
    // Id of the pair whose delete confirmation is shown; survives configuration changes.
    val confirmDeleteState = rememberSaveable { mutableStateOf<String?>(null) }
    // The variable is delegated to the same state object that keys the dismiss lambda below, so
    // both read and write one value.
    var confirmDeleteId by confirmDeleteState

    // The indicator shows only while nothing else explains the empty screen. For example, a
    // non-blank note or a list error suppresses it even though pairs are not loaded.
    if (!model.pairsLoaded && !model.castListError && model.note.isBlank()) {
        ReportLoading()
    }

    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(top = 4.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Text(
                "Трансляция на телевизор",
                style = MaterialTheme.typography.titleMedium,
            )
        }

        // The error row can appear above the device lists and does not replace them. "Повторить"
        // calls refreshPairs.
        if (model.castListError) {
            item {
                Text(
                    "Не удалось обновить список устройств.",
                    color = scheme.onSurfaceVariant,
                )
                TextButton(onClick = model::refreshPairs) { Text("Повторить") }
            }
        }

        // The header also appears in the empty case, so the empty-state card sits under it.
        if (trusted.isNotEmpty() || emptyDevices) {
            item {
                Text(
                    "Устройства TV",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
        if (emptyDevices) {
            item {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    color = scheme.surface,
                ) {
                    Text(
                        "Привязанных устройств пока нет. Нажмите кнопку «+» справа внизу, " +
                            "затем выполните привязку в Android TV: Настройки → Привязка кода " +
                            "и введите 6 цифр, которые покажет приложение lanladex.",
                        color = scheme.onSurface,
                        modifier = Modifier.fillMaxWidth().padding(20.dp),
                    )
                }
            }
        }
        // LazyColumn keys must be unique across all of its items, so an id must not repeat in
        // either group.
        items(trusted, key = { it.getString("id") }) { pair ->
            val id = pair.getString("id")
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // When a pair has no "name", its id is shown instead.
                Text(
                    pair.optString("name", id),
                    modifier = Modifier.weight(1f),
                    color = if (id == activePairId) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                )
                // This only records the id. Nothing is removed until the dialog below is
                // confirmed.
                TextButton(onClick = { confirmDeleteId = id }) { Text("Удалить") }
            }
        }
        if (unconfirmed.isNotEmpty()) {
            item {
                Text(
                    "Не привязано",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
        // Unconfirmed rows are always shown in the muted colour, with no playback highlight.
        items(unconfirmed, key = { it.getString("id") }) { pair ->
            val id = pair.getString("id")
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    pair.optString("name", id),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                TextButton(onClick = { confirmDeleteId = id }) { Text("Удалить") }
            }
        }
        // The hint about adding a device shows whenever the empty-state card does not, including
        // before loading finishes.
        if (!emptyDevices) {
            item {
                Text(
                    "Чтобы добавить устройство, нажмите «+».",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }

    // The pairing dialog is drawn over the list for as long as the model keeps the flag set.
    if (model.pairingDialogOpen) {
        PairTvDialog(model)
    }

    // Delete confirmation for the selected pair, looked up among the current pairs by id.
    val confirming = model.pairs.firstOrNull { it.getString("id") == confirmDeleteId }
    // The dialog exists only while the stored id matches a current pair. A null id, or an id whose
    // pair has left the list, shows nothing.
    if (confirming != null) {
        // The confirmed flag picks the wording: confirmed devices are "unbound", while unconfirmed
        // ones are only dropped from the list.
        val confirmed = confirming.getBoolean("confirmed")
        // Close the dialog and discard the selection.
        val dismiss = remember(confirmDeleteState) {
            {
                confirmDeleteId = null
            }
        }
        // On confirm, the selection is cleared before removePair is given the pair object itself
        // rather than its id.
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text(if (confirmed) "Удалить устройство?" else "Отменить привязку?") },
            text = {
                Text(
                    if (confirmed) "Устройство «${confirming.optString("name")}» будет отвязано."
                    else "Устройство «${confirming.optString("name")}» будет удалено из списка."
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmDeleteId = null
                    model.removePair(confirming)
                }) { Text("Удалить", color = scheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDeleteId = null }) { Text("Отмена") }
            },
        )
    }
}
