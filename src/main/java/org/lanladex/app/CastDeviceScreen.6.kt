/*
 * Builds the TV pairing dialog controls and the cast mini bar. The connect button and the keyboard
 * Done action both send the code's current value to model.pair, and both are gated by canSubmit.
 * While model.submittingPair is true, the connect label changes and cancel is disabled. The mini
 * bar hides itself without a playback pair or when the TV is reported offline.
 */
package org.lanladex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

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
    val statusLine = model.remotePlayback
    val canCastControl = model.castAvailable
    val scheme = MaterialTheme.colorScheme
    val openControls = remember(model) { model::openCastControls }
    val minBarBottomInset = 28.dp
    // Turns the 28dp inset into pixels for the current density; at density 2.0 that is 56f.
    val minBarPx = with(LocalDensity.current) { minBarBottomInset.toPx() }
    // Starts at zero and is remembered across recompositions.
    val navInsetPx = remember { mutableFloatStateOf(0f) }
    Surface(color = scheme.surface, tonalElevation = 2.dp) {
        CastMiniBarLambda119(minBarPx, openControls, navInsetPx, model, statusLine, canCastControl, scheme, pair)
    }
}
