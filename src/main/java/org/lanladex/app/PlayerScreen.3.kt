/*
 * Draws round transport buttons, sized and tinted for a primary action or for focus, and hosts a
 * panel in a dialog whose visibility is driven by a transition state. Dismissing only flips the
 * transition target to hidden. The caller's close callback runs only from the effect, once that
 * hide has settled.
 */
package org.lanladex.app

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.flow.first

@Composable
private fun RoundTransport(
    label: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    onClick: () -> Unit,
) {
    // Focus is held locally so the tint and the focusPaint arguments follow the focus callback.
    val focused = remember { mutableStateOf(false) }
    val scheme = MaterialTheme.colorScheme
    val buttonSize = if (primary) 57.dp else 49.dp
    // Primary buttons always use the on-primary color; other buttons use it only while focused.
    val contentColor = if (focused.value || primary) scheme.onPrimary else scheme.onSurface
    Box(
        modifier = modifier
            .size(buttonSize)
            .onFocusChanged { focused.value = it.isFocused }
            .clip(CircleShape)
            .focusPaint(focused.value, 100.dp,
                scheme.onSurface,
                if (primary) scheme.primary else Color.White.copy(alpha = 0.11f),
                scheme.primary)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, label, Modifier.size(if (primary) 34.dp else 27.dp), tint = contentColor)
    }
}

@Composable
private fun ModalPanel(model: LanladexModel, panel: Panel, close: () -> Unit) {
    // Keyed on panel, so each new panel gets a fresh state that starts hidden and immediately
    // targets visible, which makes it animate in.
    val visibleState = remember(panel) { MutableTransitionState(false).apply { targetState = true } }
    // Lets the effect call the latest close without restarting.
    val currentOnClosed by rememberUpdatedState(close)
    // Reports the close only after the hide transition has settled.
    LaunchedEffect(visibleState) {
        // The initial show never matches, because its target is true; only a finished hide does.
        snapshotFlow { visibleState.isIdle && !visibleState.targetState }.first { it }
        currentOnClosed()
    }
    // A remembered lambda gives Dialog and the content one stable dismiss action that only starts
    // the hide.
    val hide = remember(visibleState) { { visibleState.targetState = false } }
    Dialog(
        onDismissRequest = hide,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        ModalPanelContent(visibleState, panel, model, hide)
    }
}
