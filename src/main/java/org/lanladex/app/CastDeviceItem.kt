/*
 * Renders one cast device from a JSON list as a CastDeviceRow, with its name and platform derived
 * through the model. The row is selected when the item's "id" equals selected. Its callbacks are
 * remembered, so recompositions reuse them until their keys change.
 */
package org.lanladex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import org.json.JSONObject

@Composable
internal fun LazyItemScope.CastDeviceItem(
    items: List<JSONObject>,
    index: Int,
    model: LanladexModel,
    selected: String?,
    forgetId: MutableState<String?>,
) {
    val item = items[index]
    val id = item.getString("id")
    val name = model.castDeviceName(item)
    val platform = castDevicePlatform(name, model.castDeviceKind(item))
    val isSelected = id == selected
    // toBooleanStrictOrNull is case-sensitive: "true" and "false" become booleans, while "TRUE" or
    // "1" give null.
    val online = item.text("tv_online")?.toBooleanStrictOrNull()
    val onOpen = remember(model) { OpenCastControlsRef(model) }
    val onForget = remember(forgetId, id) { ForgetDeviceAction(id, forgetId) }
    val onSelect = remember(model, id) { SelectDeviceAction(model, id) }
    val onClear = remember(model) { ClearDeviceAction(model) }
    CastDeviceRow(
        name = name,
        platform = platform,
        selected = isSelected,
        pinned = false,
        onForget = onForget,
        online = online,
        onSelect = onSelect,
        onClear = onClear,
        onOpen = onOpen,
    )
}
