/*
 * Shows a modal side panel inside a dialog window, fading it in and sliding it from the right edge
 * rather than using the window's own animation. The caller's MutableTransitionState drives
 * AnimatedVisibility, so flipping its target to false plays the exit animation. A preview key
 * handler on the animated content turns Back or Escape into that flip. The visible content is a
 * rounded Surface holding the panel's title, the options from PanelOptions and a back action that
 * calls back directly.
 */
package org.lanladex.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider

@Composable
private fun ModalPanelContent(
    state: MutableTransitionState<Boolean>,
    panel: Panel,
    model: LanladexModel,
    back: () -> Unit
) {
    val view = LocalView.current
    // The window is null when the view's parent is not a DialogWindowProvider, and the cleanup
    // lambda then does nothing.
    val window = (view.parent as? DialogWindowProvider)?.window
    // The dialog's own window animation is disabled; the panel animates itself below.
    val clearWindowAnimations: () -> Unit = remember(window) { { window?.setWindowAnimations(0) } }
    // SideEffect runs after every successful composition, so the zero animation setting is applied
    // again each time this recomposes.
    SideEffect(clearWindowAnimations)

    // The slide offset lambdas return pixels, so 16 dp is converted here; at density 2.0 this
    // gives 32 px, and the panel starts 32 px right of its resting place.
    val radius = with(LocalDensity.current) { 16.dp.roundToPx() }
    Box(
        Modifier.fillMaxSize().padding(18.dp),
        contentAlignment = Alignment.CenterEnd
    ) {
        // Keyed on radius, so the transitions are rebuilt only when density changes the pixel
        // offset; both fade from or to alpha 0 over 170 ms.
        val enter = remember(radius) {
            fadeIn(tween(170), 0f) + slideInHorizontally(tween(170)) { _ -> radius }
        }
        val exit = remember(radius) {
            fadeOut(tween(170), 0f) + slideOutHorizontally(tween(170)) { _ -> radius }
        }
        val onPreviewKeyEvent = remember(state) {
            // Only a KeyDown of Back or Escape is consumed; every other event returns false and
            // reaches the focused children, since preview handlers run before them.
            keyHandler@{ event: KeyEvent ->
                if (event.type != KeyEventType.KeyDown || (event.key != Key.Back && event.key != Key.Escape)) return@keyHandler false
                // The handler does not call back itself; it only hides the panel by animating the
                // shared state to false.
                state.targetState = false
                true
            }
        }
        AnimatedVisibility(
            visibleState = state,
            modifier = Modifier.onPreviewKeyEvent(onPreviewKeyEvent),
            enter = enter,
            exit = exit
        ) {
            ModalPanelVisibilityContent(panel, model, back)
        }
    }
}

@Composable
private fun AnimatedVisibilityScope.ModalPanelVisibilityContent(
    panel: Panel,
    model: LanladexModel,
    back: () -> Unit
) {
    Surface(
        modifier = Modifier.width(
            when {
                // The episodes panel is 502 dp wide, and every other panel gets 283 dp.
                panel == Panel.EPISODES -> 502.dp
                else -> 283.dp
            }
        ),
        shape = RoundedCornerShape(13.dp),
        tonalElevation = 6.dp
    ) {
        ModalPanelSurfaceContent(panel, model, back)
    }
}

@Composable
private fun ModalPanelSurfaceContent(
    panel: Panel,
    model: LanladexModel,
    back: () -> Unit
) {
    Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        ModalPanelTitle(panel)
        ModalPanelOptionsContent(model, panel, back)
        // This action calls back directly and does not change the transition state.
        ModalPanelBackAction(back)
    }
}

@Composable
private fun ModalPanelTitle(panel: Panel) {
    Text(
        panel.title,
        style = MaterialTheme.typography.titleLarge
    )
}

@Composable
private fun ModalPanelPlainTitle(panel: Panel) {
    Text(panel.title)
}

@Composable
private fun ModalPanelOptionsContent(model: LanladexModel, panel: Panel, back: () -> Unit) {
    PanelOptions(model, panel, back)
}

@Composable
private fun ModalPanelBackAction(back: () -> Unit) {
    Action("Назад", Icons.Default.ArrowBack, Modifier.fillMaxWidth(), onClick = back)
}
