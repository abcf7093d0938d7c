/*
 * Draws one cast device as a rounded, clickable row showing its name, its platform label, an
 * optional progress spinner and an overflow menu. Tapping the row calls onSelect unless a request
 * is pending, while the menu stays usable either way. The menu's open state lives only in this
 * row's composition, and each menu item closes the menu before calling its callback. What the menu
 * offers depends on selected, and online only changes the colour of the platform label.
 */
package org.lanladex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

// One cast device entry drawn as a surface; the selected device gets a tinted background.
@Composable
internal fun CastDeviceRow(
    name: String,
    platform: CastDevicePlatform,
    selected: Boolean,
    pending: Boolean,
    onForget: () -> Unit,
    online: Boolean? = null,
    onSelect: () -> Unit = {},
    onDisconnect: () -> Unit = {},
    onControls: () -> Unit = {},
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
                .clickable(enabled = !pending, onClick = onSelect)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The text column takes all leftover width, which pushes the spinner and the menu
            // button to the trailing edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = name, style = MaterialTheme.typography.titleMedium, color = colorScheme.onSurface)
                Text(
                    text = platform.name,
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
                                onControls()
                            },
                        )
                        DropdownMenuItem(
                            text = { Text("Disconnect") },
                            onClick = {
                                menuExpanded = false
                                onDisconnect()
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
