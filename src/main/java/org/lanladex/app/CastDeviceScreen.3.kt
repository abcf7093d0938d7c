/*
 * Small Compose pieces for a cast-device screen: section titles, device icons and action buttons.
 * The two dialog buttons share a nullable string state owned by the caller and set it back to null
 * when tapped. Only the pair-request button also calls into the model.
 */
package org.lanladex.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import org.json.JSONObject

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
