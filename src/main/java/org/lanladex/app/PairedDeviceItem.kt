/*
 * Renders one paired device as a pinned, never-selected CastDeviceRow whose only action records
 * the pair's id in forgetId. The forget callback is remembered per forgetId and item, and it reads
 * the id only when pressed.
 */
package org.lanladex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import org.json.JSONObject

@Composable
private fun LazyItemScope.PairedDeviceItem(
    items: List<JSONObject>,
    index: Int,
    model: LanladexModel,
    forgetId: MutableState<String?>,
) {
    val item = items[index]
    val name = model.castDeviceName(item)
    val platform = castDevicePlatform(name, model.castDeviceKind(item))
    val onForget = remember(forgetId, item) { ForgetPairAction(item, forgetId) }
    CastDeviceRow(
        name = name,
        platform = platform,
        selected = false,
        pinned = true,
        onForget = onForget,
    )
}
