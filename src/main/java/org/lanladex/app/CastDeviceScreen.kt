/*
 * Shows the TV devices paired for casting and lets the user remove one after a confirmation
 * dialog. Each entry of model.pairs is a JSON object with an "id", a boolean "confirmed" flag and
 * an optional "name". The entries are split into a confirmed group and an unconfirmed group, and
 * each group is drawn as its own section of one LazyColumn. A row's delete button only stores that
 * pair's id. The dialog then finds the pair by that id and calls model.pairAction when the user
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
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LiveTv
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.material.icons.outlined.CastConnected
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import kotlin.math.abs
import coil.compose.AsyncImage
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.ui.unit.Dp
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Slider
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.semantics.contentDescription
import kotlin.math.roundToLong
import androidx.compose.foundation.Canvas
import androidx.compose.material.icons.outlined.Forward10
import androidx.compose.material.icons.outlined.Replay10
import androidx.compose.material.icons.outlined.SkipNext
import androidx.compose.material.icons.outlined.SkipPrevious
import androidx.compose.material3.SliderState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.OutlinedTextField
import kotlin.math.roundToInt
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType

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
        // A tap selects the TV for playback; its menu opens the controls, disconnects, or only
        // records the id for the dialog below (Forget). Nothing is removed until it is confirmed.
        items(trusted.size, key = { trusted[it].getString("id") }) { index ->
            CastDeviceItem(trusted, index, model, activePairId, confirmDeleteState)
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
        // Opens the pairing dialog (the «+» the texts above name).
        item { AddTvItem(model) }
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
        // On confirm, the selection is cleared before pairAction revokes the pair by its id.
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text(if (confirmed) "Удалить устройство?" else "Отменить привязку?") },
            text = {
                Text(
                    if (confirmed) "Устройство «${model.castDeviceName(confirming)}» будет отвязано."
                    else "Устройство «${model.castDeviceName(confirming)}» будет удалено из списка."
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmDeleteId = null
                    model.pairAction(confirming.getString("id"), true)
                }) { Text("Удалить", color = scheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDeleteId = null }) { Text("Отмена") }
            },
        )
    }
}

/*
 * Builds pieces of the cast-device screen: an empty-state prompt, an add-TV item for a lazy list,
 * and the title and message of a dialog that either removes a device or cancels a connection
 * request. The empty state and the list item both call model.showPairingDialog(true), so adding a
 * TV starts the pairing dialog the same way from either place. The two dialog composables take the
 * same removing flag, which picks the matching wording.
 */
@Composable
private fun EmptyDevices(scheme: ColorScheme, model: LanladexModel) {
    // The icon, heading and text are centered, and the description is also center-aligned because
    // it may wrap onto several lines.
    Column(
        modifier = Modifier.padding(horizontal = 24.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CastIcon(Icons.Outlined.LiveTv, large = true)
        Spacer(Modifier.height(14.dp))
        Text("Устройств пока нет", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Text(
            "Выбирайте кино на телефоне и смотрите на большом экране.",
            modifier = Modifier.padding(top = 4.dp),
            color = scheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(18.dp))
        AddTvButton(onClick = { model.showPairingDialog(true) })
    }
}

// Stable list key for a device entry.
private fun readDeviceId(json: JSONObject): String = json.getString("id")

@Composable
private fun LazyItemScope.AddTvItem(model: LanladexModel) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Top padding separates the button from the list item before it.
        Box(modifier = Modifier.padding(top = 8.dp)) {
            AddTvButton(onClick = { model.showPairingDialog(true) })
        }
    }
}

/**
 * Writing null to a MutableState makes composables that read this state recompose.
 */
private fun clearState(state: MutableState<String?>) {
    state.value = null
}

@Composable
private fun DeleteOrCancelTitle(removing: Boolean) {
    Text(if (removing) "Удалить устройство?" else "Отменить подключение?")
}

@Composable
private fun CastDeviceMessage(removing: Boolean, model: LanladexModel, device: JSONObject) {
    // When removing, the text warns that reconnecting needs the code from the device's screen.
    // Otherwise it says the request will be deleted. Both texts name the device through
    // model.castDeviceName(device).
    Text(
        if (removing) {
            "Чтобы снова подключить «${model.castDeviceName(device)}», понадобится код с экрана устройства."
        } else {
            "Запрос на подключение к «${model.castDeviceName(device)}» будет удалён."
        },
    )
}

/*
 * Small Compose pieces for a cast-device screen: section titles, device icons and action buttons.
 * The two dialog buttons share a nullable string state owned by the caller and set it back to null
 * when tapped. Only the pair-request button also calls into the model.
 */
// Clears the pending dialog state, then removes the device or cancels its pairing request.
@Composable
private fun PairRequestButton(state: MutableState<String?>, model: LanladexModel, device: JSONObject, paired: Boolean, scheme: ColorScheme) {
    // The state is set to null before getString runs, so it is cleared even if the device has no
    // "id" and getString throws JSONException.
    TextButton(onClick = { state.value = null; model.pairAction(device.getString("id"), true) }) {
        Text(if (paired) "Удалить" else "Отменить запрос", color = scheme.error)
    }
}

/**
 * Only resets the shared state to null and never touches the model.
 */
@Composable
private fun ClearRequestButton(state: MutableState<String?>) {
    TextButton(onClick = { state.value = null }) {
        Text("Очистить")
    }
}

@Composable
fun CastSectionTitle(title: String) {
    // The heading semantics let screen readers reach this title through heading navigation.
    Text(
        text = title,
        modifier = Modifier.padding(start = 4.dp, top = 6.dp, bottom = 2.dp).semantics { heading() },
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.titleSmall
    )
}

/**
 * A large icon always uses the selected colours and a circle. For example, large=true with
 * selected=false gives a 64dp secondaryContainer circle holding a 34dp primary-tinted icon.
 */
@Composable
private fun CastIcon(icon: ImageVector, selected: Boolean = false, large: Boolean = false, platform: CastDevicePlatform? = null) {
    val scheme = MaterialTheme.colorScheme
    Box(
        modifier = Modifier.size(if (large) 64.dp else 44.dp).background(if (selected || large) scheme.secondaryContainer else scheme.surfaceVariant, if (large) CircleShape else RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center
    ) {
        // When a platform is given, its drawable replaces the vector at a fixed untinted 24dp, so
        // large only changes the box.
        if (platform == null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(if (large) 34.dp else 24.dp), tint = if (selected || large) scheme.primary else scheme.onSurfaceVariant)
        } else {
            Image(painterResource(platform.icon), contentDescription = null, modifier = Modifier.size(24.dp))
        }
    }
}

@Composable
private fun AddTvButton(onClick: () -> Unit) {
    // heightIn keeps the button at least 48dp tall whatever its text size.
    FilledTonalButton(onClick = onClick, modifier = Modifier.heightIn(min = 48.dp)) {
        Text("Добавить ТВ")
    }
}

/*
 * Draws one cast device as a rounded, clickable row showing its name, its platform label, an
 * optional progress spinner and an overflow menu. Tapping the row calls onSelect unless a request
 * is pending, while the menu stays usable either way. The menu's open state lives only in this
 * row's composition, and each menu item closes the menu before calling its callback. What the menu
 * offers depends on selected, and online only changes the colour of the platform label.
 */
// One cast device entry drawn as a surface; the selected device gets a tinted background.
@Composable
internal fun CastDeviceRow(
    name: String,
    platform: CastDevicePlatform?,
    selected: Boolean,
    pending: Boolean = false,
    onForget: () -> Unit,
    online: Boolean? = null,
    onSelect: () -> Unit = {},
    onClear: () -> Unit = {},
    onOpen: () -> Unit = {},
    // A pinned row (a paired device) is never selected and does not react to taps.
    pinned: Boolean = false,
) {
    // Each row remembers its own flag, so opening one row's menu leaves every other row's menu
    // closed.
    var menuExpanded by remember { mutableStateOf(false) }
    val colorScheme = MaterialTheme.colorScheme
    // The same shape goes to the Surface and to clip, and clip comes before clickable, so the
    // press ripple stays inside the rounded corners.
    val shape = RoundedCornerShape(16.dp)
    Surface(
        shape = shape,
        color = if (selected) colorScheme.secondaryContainer.copy(alpha = 0.44f) else colorScheme.surface,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .clickable(enabled = !pending && !pinned, onClick = onSelect)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The text column takes all leftover width, which pushes the spinner and the menu
            // button to the trailing edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = name, style = MaterialTheme.typography.titleMedium, color = colorScheme.onSurface)
                Text(
                    text = platform?.name.orEmpty(),
                    style = MaterialTheme.typography.bodySmall,
                    color = if (online == false) colorScheme.error else colorScheme.onSurfaceVariant,
                )
            }
            if (pending) {
                // The spinner appears beside the menu button rather than replacing it.
                CircularProgressIndicator(modifier = Modifier.padding(horizontal = 8.dp))
            }
            Box {
                IconButton(onClick = { menuExpanded = true }) {
                    Icon(Icons.Filled.MoreVert, contentDescription = null)
                }
                // A tap outside the menu resets the flag, and the next click on the button opens
                // it again.
                DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                    // Only the selected device offers Controls and Disconnect, so an unselected
                    // row's menu holds just Forget.
                    if (selected) {
                        DropdownMenuItem(
                            text = { Text("Controls") },
                            onClick = {
                                menuExpanded = false
                                onOpen()
                            },
                        )
                        DropdownMenuItem(
                            text = { Text("Disconnect") },
                            onClick = {
                                menuExpanded = false
                                onClear()
                            },
                        )
                    }
                    // Forget is always offered, whatever the values of selected and pending.
                    DropdownMenuItem(
                        text = { Text("Forget") },
                        onClick = {
                            menuExpanded = false
                            onForget()
                        },
                    )
                }
            }
        }
    }
}

/*
 * Builds the TV pairing dialog controls and the cast mini bar. The connect button and the keyboard
 * Done action both send the code's current value to model.pair, and both are gated by canSubmit.
 * While model.submittingPair is true, the connect label changes and cancel is disabled. The mini
 * bar hides itself without a playback pair or when the TV is reported offline.
 */
/** Только 6 цифр кода подключения. */
private fun filterPairCodeInput(value: String): String =
    value.filter { it in '0'..'9' }.take(6)

/** Enter на клавиатуре отправляет код, если его можно отправить. */
private fun onPairKeyboardDone(
    canSubmit: Boolean,
    model: LanladexModel,
    code: MutableState<String>
) {
    // When canSubmit is false, Enter is ignored instead of sending an incomplete code.
    if (canSubmit) model.pair(code.value)
}

@Composable
private fun PairCodeLabel(text: String) {
    Text(text)
}

@Composable
private fun PairTvConnectButton(
    model: LanladexModel,
    canSubmit: Boolean,
    code: MutableState<String>
) {
    // The click lambda, remembered per model, holds the MutableState itself, so it still sends the
    // latest code after recompositions.
    Button(
        onClick = remember(model) { { pairWithCode(model, code) } },
        enabled = canSubmit
    ) { PairButtonLabel(model) }
}

// Код читается в момент нажатия, а не при создании обработчика.
private fun pairWithCode(model: LanladexModel, code: MutableState<String>) {
    model.pair(code.value)
}

@Composable
private fun RowScope.PairButtonLabel(model: LanladexModel) {
    Text(
        if (model.submittingPair) "Подключаем…"
        else "Подключить"
    )
}

@Composable
private fun PairTvCancelButton(model: LanladexModel) {
    // Cancel is disabled while a pair request is in flight.
    TextButton(
        onClick = remember(model) { { closePairingDialog(model) } },
        enabled = !model.submittingPair
    ) { Text("Отмена") }
}

private fun closePairingDialog(model: LanladexModel) {
    model.showPairingDialog(false)
}

@Composable
fun CastMiniBar(model: LanladexModel) {
    val pair = model.playbackPair ?: return
    // Only an explicit false hides the bar; null, an unknown status, still shows it.
    if (model.tvOnline == false) return
    val playback = model.remotePlayback
    val canCastControl = model.castAvailable
    val scheme = MaterialTheme.colorScheme
    val openControls = remember(model) { model::openCastControls }
    val openDragDistance = 28.dp
    // Turns the 28dp drag distance into pixels for the current density; at density 2.0 that is 56f.
    val openDragPx = with(LocalDensity.current) { openDragDistance.toPx() }
    // Starts at zero and is remembered across recompositions.
    val dragTotalPx = remember { mutableFloatStateOf(0f) }
    Surface(color = scheme.surface, tonalElevation = 2.dp) {
        CastMiniBarContent(pair, model, canCastControl, playback, scheme, openControls, dragTotalPx, openDragPx)
    }
}

/*
 * Builds the collapsed cast bar that is shown for a chosen remote device. A tap on the left part
 * and a long enough vertical drag both call the same onOpen callback. The artwork, title and
 * status lines are picked from the connection flag and the current RemotePlayback. The drag total
 * is kept in a MutableFloatState owned by the caller and is reset at the start and end of every
 * gesture. Drag deltas and play/pause handling are passed on to addMiniBarDrag, toggleRemotePlayback
 * and RemotePlayPauseIcon.
 */
// Content of the mini bar that shows the cast playback: a vertically draggable row with the
// artwork, the title and status texts, and the play/pause button.
@Composable
private fun CastMiniBarContent(
    device: JSONObject,
    model: LanladexModel,
    connected: Boolean,
    playback: RemotePlayback?,
    scheme: ColorScheme,
    onOpen: () -> Unit,
    dragAccumulator: MutableFloatState,
    openDragPx: Float,
) {
    // Whatever addMiniBarDrag leaves in the accumulator is compared by magnitude, so upward and
    // downward drags count the same. For example, with openDragPx at 120, a total of -130
    // opens the remote and a total of 90 does not.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(end = 4.dp)
            .draggable(
                orientation = Orientation.Vertical,
                state = rememberDraggableState { delta -> addMiniBarDrag(dragAccumulator, delta) },
                onDragStarted = { dragAccumulator.floatValue = 0f },
                onDragStopped = {
                    // A long enough drag opens the remote, like a tap does.
                    if (abs(dragAccumulator.floatValue) >= openDragPx) onOpen()
                    dragAccumulator.floatValue = 0f
                },
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This row takes all width left over by the IconButton, so only this part is clickable for
        // opening, and pressing play/pause never also opens the remote.
        Row(
            modifier = Modifier
                .weight(1f)
                .clickable(
                    onClickLabel = "Открыть пульт",
                    onClick = onOpen,
                )
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The icon is drawn first and the artwork is stacked over it with matchParentSize, so
            // the icon stays visible whenever playback has no artwork.
            Box(
                modifier = Modifier
                    .size(width = 56.dp, height = 34.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(scheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Outlined.CastConnected,
                    contentDescription = null,
                    tint = scheme.primary,
                )
                // A local copy lets the null check smart-cast the value passed to AsyncImage.
                val poster = playback?.artwork
                if (poster != null) {
                    AsyncImage(
                        model = poster,
                        contentDescription = null,
                        modifier = Modifier.matchParentSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            Column(
                modifier = Modifier.weight(1f),
            ) {
                // With no playback, the title falls back to the device's display name.
                Text(
                    text = playback?.title ?: model.castDeviceName(device),
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The order of cases matters. While syncing, "connecting" wins over both the
                // no-connection and ready texts, but only until playback arrives on a live
                // connection. For example, syncing, connected and playback null gives
                // "Подключаемся…". Not syncing with playback whose episodeLabel is null gives just
                // "На <device>".
                val subtitle = when {
                    model.syncingCastPlayback && (!connected || playback == null) -> "Подключаемся…"
                    !connected -> "Нет связи с устройством"
                    playback == null -> "Готов к просмотру"
                    else -> listOfNotNull(
                        playback.media?.episodeLabel,
                        "На ${model.castDeviceName(device)}",
                    ).joinToString(" · ")
                }
                Text(
                    subtitle,
                    style = MaterialTheme.typography.labelSmall,
                    color = scheme.onSurfaceVariant,
                    maxLines = 1,
                )
            }
        }
        // The button is disabled when there is no connection, no playback, or no known playing
        // state, so toggleRemotePlayback only runs once playback.playing is non-null.
        IconButton(
            onClick = { toggleRemotePlayback(model, playback) },
            enabled = connected && playback?.playing != null,
            content = { RemotePlayPauseIcon(playback) },
        )
    }
}

/*
 * Builds a modal bottom sheet for controlling playback on a paired cast target, along with small
 * helpers for a mini bar. CastControlsSheet reads everything it shows from LanladexModel: the
 * pair, online and availability flags, the custom-controls switch and the remote playback state.
 * It closes itself by clearing remoteControlsOpen, and it hands off to the device list by also
 * going to Screen.REMOTE. Two effects run alongside the UI: one syncs playback when the pair id
 * changes, and one polls the TV while custom controls are on. A local flag gates a settings dialog
 * drawn outside the sheet.
 */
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
                model.go(Screen.REMOTE)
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
            CastNowPlaying(playback)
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
                // Closing follows the same hide-then-clear order as openDevices but stays on the
                // current screen.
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

/*
 * Draws a full-width strip of caller-chosen height with a small pill centred in it, coloured from
 * the passed scheme, so callers set the height and theme while the pill's size stays fixed.
 */
// Content of the control sheet's handle row: a small rounded bar centred in a full-width row.
@Composable
fun CastControlsSheetHandle(height: Dp, scheme: ColorScheme) {
    // Drag handle
    Box(
        modifier = Modifier.fillMaxWidth().height(height),
        contentAlignment = Alignment.Center,
    ) {
        // CircleShape rounds the 36 by 4 dp box into a pill with fully round ends, drawn in
        // onSurfaceVariant at half its opacity.
        Box(
            Modifier.size(36.dp, 4.dp).background(scheme.onSurfaceVariant.copy(alpha = 0.5f), CircleShape)
        )
    }
}

/*
 * Builds a modal bottom sheet of casting controls from the state held on LanladexModel.
 * CastControlsSheet reads remotePlayback once and branches on it: with an active playback it hands
 * the body to CastPlaybackPreview, otherwise it shows the device name with a connection status
 * line. A local flag decides whether the sheet is composed at all, and the dismiss callback clears
 * it. The close button passes the sheet state and model to syncCastSheetState on a coroutine from
 * this composable's scope.
 */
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
    val playback = model.remotePlayback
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
                            hasSession = deviceReady,
                            onOpenDevices = onStopCast,
                            onOpenSettings = onOpenSettings,
                            settingsDescription = settingsLabel,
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

/*
 * Two composable pieces of a cast controls sheet: one shows remote volume or a fallback message,
 * and the other hides the sheet by clearing the caller's shared visibility flag.
 */
// Shows the remote volume controls when the device reports its audio and TV controls are on.
@Composable
internal fun castControlsSheetVolume(model: LanladexModel) {
    Column {
        val audio = model.remoteAudio
        // Either a null audio or disabled TV controls shows the fallback text, so RemoteVolume
        // only receives non-null audio.
        if (audio == null || !model.tvControls) Text("Громкость устройства недоступна.") else RemoteVolume(model, audio)
    }
}

@Composable
private fun castControlsSheetDoneButton(showControls: MutableState<Boolean>) {
    // Only sets the flag to false; whoever owns showControls decides how the sheet closes.
    TextButton({ showControls.value = false }) { Text("Готово") }
}

/*
 * Renders a cast playback preview from one RemotePlayback snapshot. A 16:9 box stacks the artwork,
 * a darkening gradient, a top row with connection state, the transport buttons and a time label,
 * followed by a seek slider, the title and the episode label. User actions leave only through
 * model.remote and model.seekRemote. The only local state is the
 * slider's drag value, which overrides the reported position until the drag ends.
 */
// Shows the artwork, playback controls, a seek slider and the title and episode labels of a cast playback.
@Composable
private fun CastPlaybackPreview(
    model: LanladexModel,
    playback: RemotePlayback,
    deviceName: String,
    hasSession: Boolean,
    onOpenDevices: () -> Unit,
    onOpenSettings: () -> Unit,
    settingsDescription: String,
    modifier: Modifier
) {
    val colorScheme = MaterialTheme.colorScheme
    val duration = playback.duration
    // Seeking needs both a live session and a known duration; without a duration the slider range
    // falls back to 0..1.
    val canControlPosition = hasSession && duration != null
    // Non-null only when the media kind is exactly "episode"; this picks between movie and episode
    // commands for both skip buttons.
    val currentEpisode = playback.media?.takeIf { it.kind == "episode" }
    // Missing season or episode counts as 0, so season 1 episode 1 gives false while season 1
    // episode 2 gives true; only the previous button uses this.
    val hasPreviousEpisode = currentEpisode?.seriesMediaId != null &&
        ((currentEpisode.episode ?: 0) > 1 || (currentEpisode.season ?: 0) > 1)
    // A null playing flag shows the play icon, but canControlPlayback then disables the button.
    val isPlaying = playback.playing == true
    val canControlPlayback = hasSession && playback.playing != null
    // The 1f fallback keeps the slider range non-empty when the duration is unknown.
    val durationValue = duration?.toFloat() ?: 1f
    // Slider position while the user drags; null shows the device's reported position
    var sliderValue by remember(playback.itemId, hasSession) { mutableStateOf<Float?>(null) }
    // The remember keys on itemId and hasSession, so a stale drag value is dropped when the item
    // changes or the session ends. Clamping shows a reported 130 as 120 when the duration is 120.
    val position = (sliderValue ?: playback.position.toFloat()).coerceIn(0f, durationValue)
    val overlayColor = Color.Black.copy(alpha = 0.62f)
    val buttonColor = Color.White
    val disabledButtonColor = Color.Black.copy(alpha = 0.24f)
    val disabledButtonContentColor = Color.White.copy(alpha = 0.40f)
    // Shared by all three transport buttons; the disabled colors dim both the container and the
    // icon.
    val buttonColors = IconButtonDefaults.filledIconButtonColors(
        containerColor = overlayColor,
        contentColor = buttonColor,
        disabledContainerColor = disabledButtonColor,
        disabledContentColor = disabledButtonContentColor
    )

    // Children draw in order, so the gradient must follow the artwork to sit over it, and the
    // later rows sit on top of both.
    Box(
        modifier = modifier.fillMaxWidth().aspectRatio(16f / 9f).background(colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center
    ) {
        // With no artwork the surfaceVariant background shows through.
        playback.artwork?.let { url ->
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop
            )
        }
        // Darker at the top and bottom than in the middle, behind the white top-row text and the
        // time label.
        Box(
            Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.Black.copy(alpha = 0.46f),
                            Color.Black.copy(alpha = 0.26f),
                            Color.Black.copy(alpha = 0.64f)
                        )
                    )
                )
        )

        Row(
            modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onOpenDevices) { Icon(Icons.Default.Cast, null) }
            // A live session wins, then the model's syncing flag, then the disconnected text;
            // weight(1f) keeps the settings button at the far end while long device names
            // ellipsize.
            Text(
                if (hasSession) "Подключено: $deviceName" else if (model.syncingCastPlayback) "Подключаемся…" else "Нет связи с устройством",
                modifier = Modifier.weight(1f),
                color = Color.White,
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            IconButton(onClick = onOpenSettings) {
                Icon(Icons.Default.Settings, settingsDescription)
            }
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // For a movie this needs only seek control; for an episode it also needs
            // hasPreviousEpisode, so it stays disabled on season 1 episode 1.
            FilledIconButton(
                onClick = { model.remote(if (currentEpisode == null) "previous_movie" else "previous_episode") },
                enabled = if (currentEpisode == null) canControlPosition else canControlPlayback && hasPreviousEpisode,
                colors = buttonColors
            ) { Icon(Icons.Default.SkipPrevious, if (currentEpisode == null) "К началу фильма" else "Предыдущий эпизод") }
            // The command follows the last reported state; the icon changes only after a new
            // snapshot reports the change.
            FilledIconButton(
                onClick = { model.remote(if (isPlaying) "pause" else "play") },
                modifier = Modifier.size(64.dp),
                enabled = canControlPlayback,
                colors = buttonColors
            ) {
                Icon(
                    if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                    if (isPlaying) "Пауза" else "Воспроизвести",
                    modifier = Modifier.size(36.dp)
                )
            }
            // Unlike the previous button, the episode case does not check hasPreviousEpisode.
            FilledIconButton(
                onClick = { model.remote(if (currentEpisode == null) "next_movie" else "next_episode") },
                enabled = if (currentEpisode == null) canControlPosition else canControlPlayback,
                colors = buttonColors
            ) { Icon(Icons.Default.SkipNext, if (currentEpisode == null) "К финалу фильма" else "Следующий эпизод") }
        }

        // Uses the clamped position, so the label follows the thumb during a drag; an unknown
        // duration shows a dash placeholder.
        Text(
            text = "${timeLabel(position.roundToLong())} / ${duration?.let { timeLabel(it) } ?: "—:—"}",
            modifier = Modifier.align(Alignment.BottomStart).padding(12.dp),
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium
        )
    }
    // A drag updates only the local value, and one position is sent when it finishes; clearing the
    // value afterwards returns the slider to the device's reported position.
    Slider(
        value = position,
        onValueChange = { sliderValue = it },
        modifier = Modifier
            .fillMaxWidth()
            .semantics { contentDescription = "Позиция каста" },
        enabled = canControlPosition,
        onValueChangeFinished = {
            sliderValue?.let { model.seekRemote(it.roundToLong()) }
            sliderValue = null
        },
        valueRange = 0f..durationValue,
        track = {
            Box(Modifier.fillMaxWidth().height(24.dp), contentAlignment = Alignment.CenterStart) {
                Box(
                    Modifier.fillMaxWidth().height(4.dp)
                        .background(colorScheme.onSurfaceVariant.copy(alpha = 0.24f), CircleShape)
                )
                // Fill fraction is position over duration, e.g. 30 of 120 fills a quarter of the
                // width; the positive-duration check avoids dividing by zero.
                Box(
                    Modifier.fillMaxWidth(if (durationValue > 0f) (position / durationValue).coerceIn(0f, 1f) else 0f).height(4.dp)
                        .background(colorScheme.primary, CircleShape)
                )
            }
        },
        thumb = {
            Box(
                Modifier
                    .size(width = 4.dp, height = 20.dp)
                    .background(if (canControlPosition) colorScheme.primary else colorScheme.onSurfaceVariant, CircleShape)
            )
        }
    )
    // Falls back to a generic label when the playback has no title.
    Text(
        playback.title ?: "Воспроизведение на устройстве",
        style = MaterialTheme.typography.titleLarge,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis
    )
    // Shown only when the current media provides an episode label.
    playback.media?.episodeLabel?.let {
        Text(it, style = MaterialTheme.typography.bodyMedium, color = colorScheme.onSurfaceVariant)
    }
}

/*
 * Helpers for a remote-playback control row, each pairing an action sent through LanladexModel
 * with an icon whose image and description match it. Whether media is null picks between 10-second
 * seeks and episode navigation, so an action and its icon must be given the same media. The slider
 * keeps a preview value while dragging and sends one seek when the drag ends.
 */
internal fun readPreviewValue(state: MutableState<Float?>): Float? = state.value
private fun writePreviewValue(state: MutableState<Float?>, value: Float?) { state.value = value }

@Composable
private fun settingsIcon(status: String?) = Icon(Icons.Outlined.Settings, status, tint = Color.White)

/**
 * With no media, seeks relative to the current position, e.g. 95_000 becomes 85_000.
 */
internal fun seekBackOrPrevious(media: Media?, model: LanladexModel, playback: RemotePlayback) {
    if (media == null) model.seekRemote(playback.position - 10_000L) else model.previousRemoteEpisode()
}

@Composable
internal fun backOrPreviousIcon(media: Media?) = Icon(
    if (media == null) Icons.Outlined.Replay10 else Icons.Outlined.SkipPrevious,
    if (media == null) "Назад на 10 секунд" else "Предыдущая серия"
)

/**
 * A true playing flag sends "pause" here and shows the Pause icon in playPauseIcon, so both must
 * receive the same flag.
 */
internal fun sendPlayPause(model: LanladexModel, playing: Boolean) = model.remote(if (playing) "pause" else "resume")

@Composable
internal fun playPauseIcon(playing: Boolean) = Icon(
    if (playing) Icons.Outlined.Pause else Icons.Outlined.PlayArrow,
    if (playing) "Пауза" else "Играть",
    Modifier.size(38.dp)
)

internal fun seekForwardOrNext(media: Media?, model: LanladexModel, playback: RemotePlayback) {
    if (media == null) model.seekRemote(playback.position + 10_000L) else model.remote("next")
}

@Composable
internal fun forwardOrNextIcon(media: Media?) = Icon(
    if (media == null) Icons.Outlined.Forward10 else Icons.Outlined.SkipNext,
    if (media == null) "Вперёд на 10 секунд" else "Следующая серия"
)

/**
 * Only records the dragged value; nothing reaches the device until onSliderFinished.
 */
internal fun onSliderValueChange(previewValue: MutableState<Float?>, value: Float) {
    writePreviewValue(previewValue, value)
}

/**
 * A null preview means no drag took place, so no seek is sent; otherwise the float is rounded,
 * e.g. 61_234.6 to 61_235, and the preview is cleared.
 */
internal fun onSliderFinished(previewValue: MutableState<Float?>, model: LanladexModel) {
    readPreviewValue(previewValue)?.let { model.seekRemote(it.roundToLong()) }; writePreviewValue(previewValue, null)
}

internal fun SemanticsPropertyReceiver.setSliderSemantics() {
    contentDescription = "Позиция на устройстве"
}

/**
 * The thumb drops to 45% opacity when not interactive.
 */
@Composable
internal fun sliderThumb(scheme: ColorScheme, interactive: Boolean, sliderState: SliderState) =
    Box(Modifier.size(14.dp).background(scheme.primary.copy(if (interactive) 1f else .45f), CircleShape))

// Draws the full track, then the active part up to position / rangeEnd of it.
@Composable
internal fun sliderTrack(scheme: ColorScheme, position: Float, rangeEnd: Float, sliderState: SliderState) =
    Canvas(Modifier.fillMaxWidth().height(4.dp)) {
        // In right-to-left layouts the track starts at the right edge, so end is 0 and end - start
        // is negative.
        val start = if (layoutDirection == LayoutDirection.Rtl) size.width else 0f
        val end = size.width - start
        val y = size.height / 2
        drawLine(scheme.onSurface.copy(.25f), Offset(start, y), Offset(end, y), size.height, StrokeCap.Round)
        // A 200-pixel canvas with position 30 and rangeEnd 60 gives a fraction of 0.5, ending at x =
        // 100, or running from 200 down to 100 in RTL.
        drawLine(
            scheme.primary,
            Offset(start, y),
            Offset(start + (end - start) * (position / rangeEnd), y),
            size.height,
            StrokeCap.Round
        )
    }

/*
 * Two private composables for the TV remote screen, both driven by the shared LanladexModel: a
 * volume control and a dialog for the pairing code. The volume control keeps only the in-progress
 * slider drag locally and sends every change to the model. The dialog appears only while the model
 * reports that pairing is underway, and disables its inputs while the model is loading.
 */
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
    if (!model.pairingDialogOpen) return
    val pin = remember { mutableStateOf("") }
    // model.pair takes exactly six digits, and only one request at a time.
    val canSubmit = pin.value.length == 6 && !model.submittingPair
    AlertDialog(
        onDismissRequest = { model.showPairingDialog(false) },
        title = { Text("Введите код с телевизора") },
        text = {
            Column {
                OutlinedTextField(
                    value = pin.value,
                    onValueChange = { value -> pin.value = filterPairCodeInput(value) },
                    label = { PairCodeLabel("Код из 6 цифр") },
                    singleLine = true,
                    enabled = !model.submittingPair,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { onPairKeyboardDone(canSubmit, model, pin) }),
                    modifier = Modifier.fillMaxWidth().semantics { contentDescription = "Код" },
                )
                // The server's refusal (unknown code, TV already paired, too many attempts).
                model.pairingError?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp)) }
            }
        },
        dismissButton = { PairTvCancelButton(model) },
        confirmButton = { PairTvConnectButton(model, canSubmit, pin) },
    )
}
