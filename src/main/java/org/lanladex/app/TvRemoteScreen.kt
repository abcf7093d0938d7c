/*
 * Renders the TV-side pairing screen: a button that asks the model for a pairing code, the current
 * code, and a list of phones split into pending requests and confirmed pairs. The pair objects
 * come from model.pairs and are split once per list instance, then shown in one LazyColumn with
 * pending requests first. Confirming a pending request calls pairAction directly. Removing or
 * cancelling only stores the pair id in saveable state. The dialog below the list reads that id
 * back, shows itself only while a matching pair still exists, and clears the id on every exit
 * path.
 */
package org.lanladex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.LinkOff
import androidx.compose.material.icons.outlined.Pin
import androidx.compose.material.icons.outlined.Smartphone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

@Composable
fun TvRemoteScreen(model: LanladexModel, entryFocus: FocusRequester?) {
    val scheme = MaterialTheme.colorScheme
    // Keyed on the list instance, so the split reruns only when model.pairs is replaced; for pairs
    // A(confirmed), B, C(confirmed) this gives paired = [A, C] and pending = [B].
    val (paired, pending) = remember(model.pairs) {
        model.pairs.partition { it.optBoolean("confirmed") }
    }
    // Holds the id of the pair awaiting removal rather than the object, so it survives recreation;
    // null means no dialog is open.
    val pairToRemove = rememberSaveable { mutableStateOf<String?>(null) }
    // Reruns only when a different requester is passed in; with null nothing takes focus.
    LaunchedEffect(entryFocus) {
        // Wait one frame so the target is attached before requesting focus.
        withFrameNanos {}
        entryFocus?.requestFocus()
    }
    // Busy wins over an existing code, so while a new code is being fetched the label reads as
    // fetching even if an old code is still shown.
    val generateText = when {
        model.pairingCodeBusy -> "Получаем код…"
        model.pairingCode.isNotEmpty() -> "Новый код"
        else -> "Показать код"
    }
    LazyColumn(
        modifier = Modifier.widthIn(max = 720.dp).fillMaxSize(),
        contentPadding = PaddingValues(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(key = "title") { Title() }
        item(key = "pairing") {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = scheme.surface,
            ) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text("Подключить телефон", style = MaterialTheme.typography.titleLarge)
                    Text(
                        "На телефоне откройте «Трансляция» → «Подключить устройство». Введите код с телевизора.",
                        color = scheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(18.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The entry requester, when given, is attached to this button, so the
                        // focus effect above lands here; the minimum width keeps the button from
                        // shrinking as its three labels change.
                        Action(
                            generateText,
                            Icons.Outlined.Pin,
                            (entryFocus?.let { Modifier.focusRequester(it) } ?: Modifier).widthIn(min = 164.dp),
                        ) { model.code() }
                        Surface(Modifier.weight(1f).heightIn(min = 70.dp), RoundedCornerShape(10.dp), scheme.surfaceVariant) {
                            Column(
                                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Center,
                            ) {
                                Text("Код подключения", style = MaterialTheme.typography.labelMedium, color = scheme.onSurfaceVariant)
                                // Shows a dash while no code has been fetched, so the box keeps
                                // its height.
                                Text(
                                    model.pairingCode.ifEmpty { "—" },
                                    style = MaterialTheme.typography.headlineMedium,
                                    fontFamily = FontFamily.Monospace,
                                    letterSpacing = 4.sp,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                }
            }
        }
        // Shown only on a list-load error, and its presence also suppresses the empty-state text
        // below.
        if (model.castListError) item(key = "retry") {
            Action("Повторить загрузку телефонов") { model.refreshPairScreen() }
        }
        // The pending header is its own item, so it appears only when at least one request waits.
        if (pending.isNotEmpty()) item(key = "pending-title") { PendingSectionHeader() }
        // Pending requests come first, then confirmed pairs; each id must be unique and present,
        // because getString throws on a missing key and lazy keys must not repeat.
        items(
            pending + paired,
            key = { it.getString("id") },
            contentType = { "phone" },
        ) { item ->
            val confirmed = item.optBoolean("confirmed")
            val id = item.getString("id")
            // Identity with the first confirmed pair puts the heading inside that row rather than
            // in a separate item; with pending [B] and paired [A, C], it appears above A only.
            if (confirmed && item === paired.firstOrNull()) {
                Text(
                    "Подключённые телефоны",
                    Modifier.padding(bottom = 8.dp),
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = scheme.surface) {
                Row(
                    modifier = Modifier.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(Icons.Outlined.Smartphone, null, Modifier.size(24.dp), tint = scheme.primary)
                    // Falls back to the last four characters of phone_id when text yields null; an
                    // id shorter than four characters is shown whole.
                    Text(
                        text(item, "phone_name") ?: "Телефон · ${item.getString("phone_id").takeLast(4)}",
                        Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Only pending rows get a confirm button, calling pairAction with false; the
                    // other button just stores the id so the dialog below asks first.
                    if (!confirmed) Action("Подтвердить", Icons.Outlined.Check) { model.pairAction(id, false) }
                    Action(
                        if (confirmed) "Удалить" else "Отменить",
                        Icons.Outlined.LinkOff,
                    ) { pairToRemove.value = id }
                }
            }
        }
        // The empty text needs a finished load with no error, so it does not flash before the
        // first load or replace the retry button.
        if (model.pairsLoaded && !model.castListError && paired.isEmpty() && pending.isEmpty()) item(key = "empty") {
            Text("Подключённых телефонов пока нет", style = MaterialTheme.typography.bodyLarge, color = scheme.onSurfaceVariant)
        }
    }

    val id = pairToRemove.value
    // The stored id is looked up again in the current list; if that pair has gone from
    // model.pairs, no dialog is drawn.
    val pair = model.pairs.firstOrNull { text(it, "id") == id }
    if (pair === null) return
    val confirmed = pair.optBoolean("confirmed")
    // Focus goes to the dismiss button, so a remote user first lands on «Отмена» rather than on
    // the removal.
    val focusRequester = remember { FocusRequester() }
    // Keyed on the pair, so opening the dialog for another phone requests focus again.
    LaunchedEffect(pair) {
        // Wait one frame so the dialog button is attached before requesting focus.
        withFrameNanos {}
        focusRequester.requestFocus()
    }
    // Dismissing, cancelling and confirming all reset the stored id, which removes the dialog on
    // the next composition; confirm first calls pairAction with true for that id.
    AlertDialog(
        onDismissRequest = { pairToRemove.value = null },
        title = { Text(if (confirmed) "Удалить сопряжение?" else "Отменить запрос?") },
        dismissButton = {
            TextButton(
                onClick = { pairToRemove.value = null },
                modifier = Modifier.focusRequester(focusRequester),
            ) { Text("Отмена") }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    model.pairAction(pair.getString("id"), true)
                    pairToRemove.value = null
                },
            ) {
                // The wording follows the confirmed flag, so a pending request is cancelled while
                // a confirmed pair is removed.
                Text(if (confirmed) "Удалить" else "Отменить запрос")
            }
        },
    )
}

@Composable
private fun Title() {
    Text(
        "Управление с телефона",
        style = MaterialTheme.typography.headlineMedium,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.semantics { heading() }
    )
}

@Composable
private fun PendingSectionHeader() {
    Text("Запросы на подключение", style = MaterialTheme.typography.titleLarge, modifier = Modifier.semantics { heading() })
}
