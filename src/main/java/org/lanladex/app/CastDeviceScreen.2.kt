/*
 * Builds pieces of the cast-device screen: an empty-state prompt, an add-TV item for a lazy list,
 * and the title and message of a dialog that either removes a device or cancels a connection
 * request. The empty state and the list item both call model.showPairingDialog(true), so adding a
 * TV starts the pairing dialog the same way from either place. The two dialog composables take the
 * same removing flag, which picks the matching wording.
 */
package org.lanladex.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LiveTv
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
private fun EmptyDevices(scheme: ColorScheme, model: LanladexModel) {
    // The icon, heading and text are centered, and the description is also center-aligned because
    // it may wrap onto several lines.
    Column(
        modifier = Modifier.padding(horizontal = 24.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CastIcon(Icons.Outlined.LiveTv, active = true)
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
private fun CastDeviceMessage(removing: Boolean, model: LanladexModel, obj: JSONObject) {
    // When removing, the text warns that reconnecting needs the code from the device's screen.
    // Otherwise it says the request will be deleted. Both texts name the device through
    // model.castDeviceName(obj).
    Text(
        if (removing) {
            "Чтобы снова подключить «${model.castDeviceName(obj)}», понадобится код с экрана устройства."
        } else {
            "Запрос на подключение к «${model.castDeviceName(obj)}» будет удалён."
        },
    )
}
