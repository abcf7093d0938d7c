/*
 * Watch settings dialog taking the model and a close callback: the watch link's switch and state
 * (off, starting, listening, error, linked), the code a watch shows entered and approved for the
 * phone's chosen TV, and forgetting a linked watch. Everything goes through WatchLink.
 */
package org.lanladex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
fun WatchSettings(model: LanladexModel, close: () -> Unit) {
    val context = LocalContext.current
    var enabled by remember { mutableStateOf(WatchLink.enabled(context)) }
    var code by remember { mutableStateOf("") }
    var result by remember { mutableStateOf("") }
    // linked starts false in memory; the stored link decides it.
    LaunchedEffect(Unit) { WatchLink.restore(context) }
    AlertDialog(
        onDismissRequest = close,
        title = { Text("Часы") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Связь с часами", Modifier.weight(1f))
                    Switch(checked = enabled, onCheckedChange = {
                        WatchLink.setEnabled(context, it)
                        enabled = it
                        result = ""
                    })
                }
                Text(
                    when {
                        !enabled -> "Выключено."
                        WatchLink.error -> "Не удалось запустить связь с часами."
                        WatchLink.linked -> "Часы подключены."
                        WatchLink.listening -> "Ждём часы."
                        else -> "Запускаем связь с часами…"
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // The code a watch shows is bound to the TV this phone controls.
                if (enabled && !WatchLink.linked) {
                    OutlinedTextField(
                        code,
                        { code = it.filter(Char::isDigit).take(6) },
                        label = { Text("Код с часов") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                }
                if (result.isNotEmpty()) Text(result)
            }
        },
        confirmButton = {
            if (WatchLink.linked) {
                TextButton(onClick = { WatchLink.forget(context); result = "" }) { Text("Забыть часы") }
            } else {
                TextButton(
                    onClick = {
                        val pair = model.playbackPair?.text("id")
                        result = if (pair != null && WatchLink.approve(model, code, pair)) {
                            code = ""
                            "Код подтверждён. Часы подключатся через несколько секунд."
                        } else if (pair == null) {
                            "Сначала выберите телевизор в «Управление с телефона»."
                        } else {
                            "Код не подошёл."
                        }
                    },
                    enabled = enabled && code.length == 6
                ) { Text("Подтвердить") }
            }
        },
        dismissButton = {
            TextButton(onClick = close) { Text("Закрыть") }
        }
    )
}
