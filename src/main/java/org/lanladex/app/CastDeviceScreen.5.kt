/*
 * Renders one row of a cast-device list: a selectable area with an icon, the device name and a
 * status line, plus an overflow menu of actions. The row performs no action itself but reports
 * select, connect, forget and file-picker requests through its callbacks, so the caller owns which
 * device is selected and its online and confirmation state. The only local state is whether the
 * menu is open. A pending confirmation outranks every other flag, both for the status text and for
 * which actions are enabled.
 */
package org.lanladex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Tv
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun CastDeviceRow(
    device: CastDeviceEntity,
    selected: Boolean,
    online: Boolean?,
    confirmationPending: Boolean,
    onSelect: () -> Unit,
    onSetActive: () -> Unit,
    onForget: () -> Unit,
    onOpenFilePicker: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    val deviceName = castDeviceName(device)
    // Takes the first platform entry whose matches accepts the model name, falling back to Unknown
    // when none do.
    val platform = CastDevicePlatform.entries.find { it.matches(device.modelName) } ?: CastDevicePlatform.Unknown
    val shape = RoundedCornerShape(28.dp)
    // Remembered per row, so the menu stays open across recompositions but resets when the row
    // leaves the composition.
    val menuExpanded = remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 0.dp, top = 0.dp, end = 4.dp, bottom = 0.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // While the device awaits confirmation the row is not selectable; an offline device (online == false) is disabled
        val clickModifier = if (confirmationPending) Modifier else Modifier.selectable(
            selected = selected, enabled = online != false, role = Role.RadioButton, onClick = onSelect
        )
        // Clipping before the click modifier keeps the press ripple inside the rounded shape, and
        // padding after it makes the padded area part of the touch target.
        Row(
            modifier = Modifier.weight(1f).clip(shape).then(clickModifier).padding(start = 14.dp, top = 14.dp, end = 0.dp, bottom = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically
        ) {
            CastIcon(icon = Icons.Outlined.Tv, selected = selected, platform = platform)
            Column(modifier = Modifier.weight(1f)) {
                Text(text = deviceName, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                // A null online state means the device is paired but its availability is unknown
                val statusText = when {
                    confirmationPending -> "Подтвердите на устройстве"
                    online == false -> "Не в сети"
                    selected -> "Выбран для просмотра"
                    online == true -> "В сети"
                    else -> "Сопряжён"
                }
                // The colour is chosen by comparing the status string, so rewording the online
                // label also drops its tertiary colour. For example, when the row is selected and
                // online is true, the text is the selected label, so the row gets the primary
                // colour.
                Text(text = statusText, color = if (statusText == "В сети") colorScheme.tertiary else if (selected && online != false) colorScheme.primary else colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            if (selected) Icon(imageVector = Icons.Outlined.CheckCircle, contentDescription = null, modifier = Modifier.size(18.dp), tint = colorScheme.primary)
        }
        Box(modifier = Modifier) {
            IconButton(onClick = { menuExpanded.value = true }) {
                Icon(imageVector = Icons.Outlined.MoreVert, contentDescription = "Действия · $deviceName")
            }
            DropdownMenu(expanded = menuExpanded.value, onDismissRequest = { menuExpanded.value = false }) {
                // Connect is disabled only when confirmation is pending or the device is known to
                // be offline. An unknown (null) online state still allows it.
                DropdownMenuItem(
                    onClick = { menuExpanded.value = false; onSetActive() },
                    text = { Text("Подключиться") }, enabled = !confirmationPending && online != false
                )
                // Sending a file requires the row to be selected and not waiting for confirmation.
                // Its online state is not checked.
                DropdownMenuItem(
                    onClick = { menuExpanded.value = false; onOpenFilePicker() },
                    text = { Text("Файл с ПК") }, enabled = selected && !confirmationPending
                )
                // Forget is always enabled, even while confirmation is pending. Like the other
                // items, it closes the menu before calling back.
                DropdownMenuItem(
                    onClick = { menuExpanded.value = false; onForget() },
                    text = { Text("Забыть") }, colors = MenuDefaults.itemColors(textColor = colorScheme.error)
                )
            }
        }
    }
}

/**
 * Draws a 40 dp rounded tile with a white icon. The tile background depends only on whether the
 * row is selected.
 */
@androidx.compose.runtime.Composable
private fun CastIcon(icon: ImageVector, selected: Boolean, active: Boolean = false, platform: CastDevicePlatform) {
    val shape = RoundedCornerShape(14.dp)
    Box(
        modifier = Modifier.size(40.dp).clip(shape).background(if (selected) Color(0xFF17386A) else Color(0xFF152235)),
        contentAlignment = Alignment.Center
    ) {
        Icon(imageVector = icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(23.dp))
    }
}
