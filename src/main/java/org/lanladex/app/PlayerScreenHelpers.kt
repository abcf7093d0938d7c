/*
 * Helpers behind the video player screen, mostly small functions that take Compose state holders
 * as arguments. Touch and button handlers run an action on LanladexModel, then call registerTouch,
 * so every interaction shows the controls and gives the shared counter a new value. D-pad seeking
 * builds up a pending target rather than seeking at once, and onBackPressed closes layers in a
 * fixed priority order. The PlayerView is built once by createPlayerView, refreshed by
 * updatePlayerView and detached by releasePlayerView. brightnessEffect undoes window changes when
 * the screen leaves composition.
 */
package org.lanladex.app

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import kotlin.math.abs
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Surface
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider

@Composable
internal fun TimeLabel(text: String) {
    // White text with 16 dp horizontal and 8 dp vertical padding.
    Text(text, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = Color.White)
}

/**
 * Ignores the receiver and adds no semantics, for places that need a semantics block that does
 * nothing.
 */
internal fun emptySemantics(scope: SemanticsPropertyReceiver) = Unit

/**
 * These accessors only read or write .value, and reading inside composition subscribes the caller
 * to changes as usual in Compose.
 */
private fun isControlsVisible(state: MutableState<Boolean>) = state.value
private fun setControlsVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun currentPanel(state: MutableState<Panel?>) = state.value
private fun isMenuExpanded(state: MutableState<Boolean>) = state.value
private fun setMenuExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun tapCounter(state: MutableLongState) = state.longValue
/**
 * Fullscreen starts off.
 */
internal fun newFullscreenState(): MutableState<Boolean> = mutableStateOf(false)
private fun isFullscreen(state: MutableState<Boolean>) = state.value
private fun setFullscreen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Zoomed fill starts off, so updatePlayerView begins in FIT mode.
 */
internal fun newZoomedFillState(): MutableState<Boolean> = mutableStateOf(false)
internal fun isZoomedFill(state: MutableState<Boolean>) = state.value
internal fun setZoomedFill(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun currentOsdText(state: MutableState<String?>) = state.value
private fun gestureLevel(state: MutableState<GestureLevel?>) = state.value
private fun gestureActive(state: MutableState<Boolean>) = state.value
internal fun setGestureActive(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun pendingPanel(state: MutableState<Panel?>) = state.value
internal fun pendingSeekMs(state: MutableState<Long?>) = state.value
internal fun dpadSeekTarget(state: MutableState<Long?>) = state.value
private fun lastKeyCode(state: MutableState<Int?>) = state.value
private fun lastSeekTarget(state: MutableState<Long?>) = state.value

// Shows the controls and bumps the interaction counter.
internal fun registerTouch(controlsVisible: MutableState<Boolean>, counter: MutableLongState) {
    setControlsVisible(controlsVisible, true)
    counter.longValue = tapCounter(counter) + 1L
}

// Moves the pending D-pad seek target left or right; the step grows while the key is held down.
internal fun seekWithDpad(
    model: LanladexModel,
    keyCodeState: MutableState<Int?>,
    seekTarget: MutableState<Long?>,
    counter: MutableLongState,
    event: KeyEvent,
): Boolean {
    // Only left and right are handled; any other key returns false so other handlers can take it.
    val keyCode = event.nativeKeyEvent.keyCode
    val direction = when (keyCode) {
        android.view.KeyEvent.KEYCODE_DPAD_LEFT -> -1
        android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> 1
        else -> return false
    }
    // With no known length (duration 0 or less) the key is not consumed, because there is no range
    // to clamp the target to.
    if (model.duration <= 0L) return false
    if (event.type == KeyEventType.KeyDown) {
        keyCodeState.value = keyCode
        val repeatCount = event.nativeKeyEvent.repeatCount
        // The step grows with the hold: repeats 0–5 give 10000 ms, 6–15 give 15000 ms, 16 and
        // above give 30000 ms.
        val step = if (repeatCount >= 16) 30000L else if (repeatCount >= 6) 15000L else 10000L
        // The first press starts from model.position and later presses build on the pending
        // target. From position 5000, LEFT gives -5000, which is clamped to 0. From a target of
        // 60000 at repeat 6, LEFT gives 45000.
        seekTarget.value = ((dpadSeekTarget(seekTarget) ?: model.position) + direction * step)
            .coerceIn(0L, model.duration)
        counter.longValue = tapCounter(counter) + 1L
    } else if (event.type == KeyEventType.KeyUp) {
        // Key-up clears the held key only if it matches the last key-down, and the pending seek
        // target is kept.
        val lastCode = lastKeyCode(keyCodeState)
        if (lastCode != null && lastCode == keyCode) {
            keyCodeState.value = null
        }
    }
    // Both key-down and key-up of the arrows are consumed, so they don't move focus.
    return true
}

internal fun toggleControls(controlsVisible: MutableState<Boolean>) {
    controlsVisible.value = !controlsVisible.value
}

internal fun openSettingsMenu(
    menuExpanded: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    tapCounter: MutableLongState,
) {
    menuExpanded.value = true
    registerTouch(controlsVisible, tapCounter)
}

internal fun closeSettingsMenu(
    menuExpanded: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    tapCounter: MutableLongState,
) {
    menuExpanded.value = false
    registerTouch(controlsVisible, tapCounter)
}

/**
 * The settings menu is closed first, so the menu and the newly chosen panel are never shown together.
 */
internal fun selectPanel(
    menuExpanded: MutableState<Boolean>,
    currentPanel: MutableState<Panel?>,
    controlsVisible: MutableState<Boolean>,
    tapCounter: MutableLongState,
    panel: Panel,
) {
    menuExpanded.value = false
    currentPanel.value = panel
    registerTouch(controlsVisible, tapCounter)
}

/**
 * Unlike toggleFullscreen, this also closes the settings menu.
 */
internal fun toggleFullscreenTouch(
    menuExpanded: MutableState<Boolean>,
    fullscreen: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    tapCounter: MutableLongState,
) {
    menuExpanded.value = false
    fullscreen.value = !fullscreen.value
    registerTouch(controlsVisible, tapCounter)
}

private fun seekBackTouch(
    model: LanladexModel,
    controlsVisible: MutableState<Boolean>,
    tapCounter: MutableLongState,
) {
    // Jumps 10000 ms back from the current position.
    model.seek(model.position - 10000L)
    registerTouch(controlsVisible, tapCounter)
}

private fun playPauseTouch(
    model: LanladexModel,
    controlsVisible: MutableState<Boolean>,
    tapCounter: MutableLongState,
) {
    model.playPause()
    registerTouch(controlsVisible, tapCounter)
}

private fun seekForwardTouch(
    model: LanladexModel,
    controlsVisible: MutableState<Boolean>,
    tapCounter: MutableLongState,
) {
    // Jumps 10000 ms ahead of the current position.
    model.seek(model.position + 10000L)
    registerTouch(controlsVisible, tapCounter)
}

internal fun retryPlayback(model: LanladexModel) {
    model.retry()
}

internal fun previousEpisodeButton(
    model: LanladexModel,
    controlsVisible: MutableState<Boolean>,
    tapCounter: MutableLongState,
) {
    // Passing -1 to nextEpisode steps one episode back.
    model.nextEpisode(-1)
    registerTouch(controlsVisible, tapCounter)
}

internal fun seekBackButton(
    model: LanladexModel,
    controlsVisible: MutableState<Boolean>,
    tapCounter: MutableLongState,
) {
    model.seek(model.position - 10000L)
    registerTouch(controlsVisible, tapCounter)
}

internal fun playPauseButton(
    model: LanladexModel,
    controlsVisible: MutableState<Boolean>,
    tapCounter: MutableLongState,
) {
    model.playPause()
    registerTouch(controlsVisible, tapCounter)
}

internal fun seekForwardButton(
    model: LanladexModel,
    controlsVisible: MutableState<Boolean>,
    tapCounter: MutableLongState,
) {
    model.seek(model.position + 10000L)
    registerTouch(controlsVisible, tapCounter)
}

internal fun nextEpisodeButton(
    model: LanladexModel,
    controlsVisible: MutableState<Boolean>,
    tapCounter: MutableLongState,
) {
    model.nextEpisode()
    registerTouch(controlsVisible, tapCounter)
}

internal fun onSeekChange(
    pendingSeekMs: MutableState<Long?>,
    controlsVisible: MutableState<Boolean>,
    tapCounter: MutableLongState,
    value: Long,
) {
    // Only records the dragged value. The real seek waits for onSeekFinished, so a drag issues one
    // seek, not one per change.
    pendingSeekMs.value = value
    registerTouch(controlsVisible, tapCounter)
}

internal fun onSeekFinished(
    model: LanladexModel,
    pendingSeekMs: MutableState<Long?>,
) {
    // If nothing was dragged, the value is null and no seek happens. Clearing it afterwards lets
    // the slider follow playback again.
    pendingSeekMs.value?.let(model::seek)
    pendingSeekMs.value = null
}

internal fun onSliderValueChange(onChange: (Long) -> Unit, value: Float) {
    // The conversion truncates toward zero, so 1234.9f becomes 1234 ms.
    onChange(value.toLong())
}

private fun toggleFullscreen(
    fullscreen: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    tapCounter: MutableLongState,
) {
    // Flips fullscreen without touching the settings menu.
    setFullscreen(fullscreen, !isFullscreen(fullscreen))
    registerTouch(controlsVisible, tapCounter)
}

// Captures the system bar controller and the original brightness so both can be restored on dispose.
internal fun brightnessEffect(activity: Activity?, scope: DisposableEffectScope): DisposableEffectResult {
    // Both values are captured when the effect starts, so any brightness change made while playing
    // is reverted on dispose. With no activity, both are null and dispose does nothing.
    val insetsController = activity?.let { WindowCompat.getInsetsController(it.window, it.window.decorView) }
    val originalBrightness = activity?.window?.attributes?.screenBrightness
    return scope.onDispose {
        // System bars are shown again on dispose whether or not they were hidden.
        insetsController?.show(WindowInsetsCompat.Type.systemBars())
        if (originalBrightness != null) {
            // The attributes are assigned back to the window because changing the returned object
            // alone does not apply the new brightness.
            activity.window?.let { it.attributes = it.attributes.apply { screenBrightness = originalBrightness } }
        }
    }
}

internal fun createPlayerView(model: LanladexModel, context: Context): PlayerView {
    Log.d("LanladexPlayback", "player_view_open")
    return PlayerView(context).apply {
        // The built-in controller is off, because this screen draws its own controls.
        useController = false
        // Keeps the last frame on screen while the player resets, avoiding a black flash.
        setKeepContentOnPlayerReset(true)
        // The view never takes focus, so D-pad keys reach the Compose handlers.
        isFocusable = false
        isFocusableInTouchMode = false
        player = model.player
    }
}

internal fun updatePlayerView(model: LanladexModel, useFineTap: Boolean, zoomedFill: MutableState<Boolean>, view: PlayerView) {
    // The player is set again on each update, so a new model.player is picked up.
    view.player = model.player
    // ZOOM is used only when zoomed fill is on and useFineTap is false. For example, zoomedFill
    // true with useFineTap true still gives FIT.
    view.resizeMode = if (isZoomedFill(zoomedFill) && !useFineTap) AspectRatioFrameLayout.RESIZE_MODE_ZOOM
    else AspectRatioFrameLayout.RESIZE_MODE_FIT
}

internal fun releasePlayerView(view: PlayerView) {
    // Detaching means the released view no longer holds the player.
    view.player = null
    Log.d("LanladexPlayback", "player_view_closed")
}

internal fun onBackPressed(
    model: LanladexModel,
    dpadSeekTarget: MutableState<Long?>,
    lastKeyCode: MutableState<Int?>,
    controlsVisible: MutableState<Boolean>,
    tapCounter: MutableLongState,
    menuExpanded: MutableState<Boolean>,
    currentPanel: MutableState<Panel?>,
) {
    // Each press undoes one layer, in order: pending D-pad seek, settings menu, panel, visible controls.
    // Playback closes only when nothing is left to close.
    when {
        dpadSeekTarget.value != null -> {
            // The pending target is dropped without seeking, which cancels the D-pad scrub.
            dpadSeekTarget.value = null
            lastKeyCode.value = null
            registerTouch(controlsVisible, tapCounter)
        }

        isMenuExpanded(menuExpanded) -> {
            setMenuExpanded(menuExpanded, false)
            registerTouch(controlsVisible, tapCounter)
        }

        currentPanel.value != null -> {
            currentPanel.value = null
            registerTouch(controlsVisible, tapCounter)
        }

        // Controls are hidden on back only while playing. When paused with nothing open, back
        // closes playback instead.
        isControlsVisible(controlsVisible) && model.playing -> setControlsVisible(controlsVisible, false)

        else -> model.closePlayback(true)
    }
}

internal fun SemanticsPropertyReceiver.seekBarSemantics() {
    // Gives the seek bar a spoken label for accessibility services.
    contentDescription = "Перемотка"
}

@Composable
private fun FullscreenIcon(fullscreen: MutableState<Boolean>) {
    // Icon and description are both chosen from the current fullscreen flag, so they always change
    // together.
    Icon(
        imageVector = if (isFullscreen(fullscreen)) Icons.Default.FullscreenExit else Icons.Default.Fullscreen,
        contentDescription = if (isFullscreen(fullscreen)) "Выйти из полноэкранного режима" else "На весь экран",
        tint = Color.White,
    )
}

internal fun LazyListScope.buildPanelActions(model: LanladexModel, focusRequesters: Map<Panel, FocusRequester>, controlsVisible: MutableState<Boolean>, currentPanel: MutableState<Panel?>, tapCounter: MutableLongState) {
    // The episodes entry is added only when the model has episodes. The other five items are always added,
    // and each gets the same map and state holders.
    if (model.episodes.isNotEmpty()) {
        item { episodesItem(focusRequesters, currentPanel, controlsVisible, tapCounter) }
    }
    item { audioItem(focusRequesters, currentPanel, controlsVisible, tapCounter) }
    item { subtitlesItem(focusRequesters, currentPanel, controlsVisible, tapCounter) }
    item { qualityItem(focusRequesters, currentPanel, controlsVisible, tapCounter) }
    item { speedItem(focusRequesters, currentPanel, controlsVisible, tapCounter) }
    item { timerItem(focusRequesters, currentPanel, controlsVisible, tapCounter) }
}

/*
 * Builds the player's action entries and its time row from state owned by the caller. Every entry
 * takes the same shared state: a map of FocusRequester keyed by Panel, the open-panel holder, and
 * the two interaction values. On click, an entry writes its own Panel into the shared panel state
 * and then passes the interaction values to registerTouch. The time row only reads the model and the
 * position values. It never writes to them.
 */
// Entries of the player's action list (episodes, audio, subtitles, quality,
// speed, timer), each opening its panel, and the row that shows the current
// time with its offset.
@Composable
internal fun LazyItemScope.episodesItem(
    focusRequesters: Map<Panel, FocusRequester>,
    panel: MutableState<Panel?>,
    controlsVisible: MutableState<Boolean>,
    lastInteraction: MutableLongState,
) = Action(
    "Серии", Icons.Default.VideoLibrary,
    Modifier.focusRequester(focusRequesters.getValue(Panel.EPISODES)),
) { panel.value = Panel.EPISODES; registerTouch(controlsVisible, lastInteraction) }

/**
 * The map must hold a key for Panel.AUDIO. Otherwise getValue throws NoSuchElementException while
 * this item is being composed.
 */
@Composable
internal fun LazyItemScope.audioItem(
    focusRequesters: Map<Panel, FocusRequester>,
    panel: MutableState<Panel?>,
    controlsVisible: MutableState<Boolean>,
    lastInteraction: MutableLongState,
) = Action(
    "Аудио", Icons.Default.Audiotrack,
    Modifier.focusRequester(focusRequesters.getValue(Panel.AUDIO)),
) { panel.value = Panel.AUDIO; registerTouch(controlsVisible, lastInteraction) }

/**
 * Writing Panel.SUBTITLES replaces whatever panel was open before, because the shared holder keeps
 * only one Panel at a time.
 */
@Composable
internal fun LazyItemScope.subtitlesItem(
    focusRequesters: Map<Panel, FocusRequester>,
    panel: MutableState<Panel?>,
    controlsVisible: MutableState<Boolean>,
    lastInteraction: MutableLongState,
) = Action(
    "Субтитры", Icons.Default.Subtitles,
    Modifier.focusRequester(focusRequesters.getValue(Panel.SUBTITLES)),
) { panel.value = Panel.SUBTITLES; registerTouch(controlsVisible, lastInteraction) }

/**
 * The label reads as "video track", but clicking it opens Panel.QUALITY. It needs a Panel.QUALITY
 * requester in the map.
 */
@Composable
internal fun LazyItemScope.qualityItem(
    focusRequesters: Map<Panel, FocusRequester>,
    panel: MutableState<Panel?>,
    controlsVisible: MutableState<Boolean>,
    lastInteraction: MutableLongState,
) = Action(
    "Видеодорожка", Icons.Default.HighQuality,
    Modifier.focusRequester(focusRequesters.getValue(Panel.QUALITY)),
) { panel.value = Panel.QUALITY; registerTouch(controlsVisible, lastInteraction) }

/**
 * This follows the same order as the other entries: set the panel first, then call registerTouch
 * with the interaction values.
 */
@Composable
internal fun LazyItemScope.speedItem(
    focusRequesters: Map<Panel, FocusRequester>,
    panel: MutableState<Panel?>,
    controlsVisible: MutableState<Boolean>,
    lastInteraction: MutableLongState,
) = Action(
    "Скорость", Icons.Default.Speed,
    Modifier.focusRequester(focusRequesters.getValue(Panel.SPEED)),
) { panel.value = Panel.SPEED; registerTouch(controlsVisible, lastInteraction) }

/**
 * This entry opens Panel.TIMER. Like the others, it fails at composition if the map has no
 * requester for that key.
 */
@Composable
internal fun LazyItemScope.timerItem(
    focusRequesters: Map<Panel, FocusRequester>,
    panel: MutableState<Panel?>,
    controlsVisible: MutableState<Boolean>,
    lastInteraction: MutableLongState,
) = Action(
    "Таймер сна", Icons.Default.Bedtime,
    Modifier.focusRequester(focusRequesters.getValue(Panel.TIMER)),
) { panel.value = Panel.TIMER; registerTouch(controlsVisible, lastInteraction) }

/**
 * Lays out two texts side by side, 10.dp apart. The first is the position being shown, and the
 * second is the signed offset, styled in the theme's primary colour.
 */
@Composable
fun timeRow(model: LanladexModel, offset: Long, intendedPosition: MutableState<Long?>) =
    Row(
        modifier = Modifier.padding(horizontal = 15.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A non-null intendedPosition takes precedence over model.position, so a pending target is
        // shown before the model reaches it.
        Text(timeLabel(intendedPosition.value ?: model.position))
        Text(
            (if (offset < 0) "\u2212" else "+") + timeLabel(abs(offset)),
            color = MaterialTheme.colorScheme.primary,
        )
    }

/*
 * Shows a modal side panel inside a dialog window, fading it in and sliding it from the right edge
 * rather than using the window's own animation. The caller's MutableTransitionState drives
 * AnimatedVisibility, so flipping its target to false plays the exit animation. A preview key
 * handler on the animated content turns Back or Escape into that flip. The visible content is a
 * rounded Surface holding the panel's title, the options from PanelOptions and a back action that
 * calls back directly.
 */
@Composable
internal fun ModalPanelContent(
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
    val slideOffsetPx = with(LocalDensity.current) { 16.dp.roundToPx() }
    Box(
        Modifier.fillMaxSize().padding(18.dp),
        contentAlignment = Alignment.CenterEnd
    ) {
        // Keyed on slideOffsetPx, so the transitions are rebuilt only when density changes the pixel
        // offset; both fade from or to alpha 0 over 170 ms.
        val enter = remember(slideOffsetPx) {
            fadeIn(tween(170), 0f) + slideInHorizontally(tween(170)) { _ -> slideOffsetPx }
        }
        val exit = remember(slideOffsetPx) {
            fadeOut(tween(170), 0f) + slideOutHorizontally(tween(170)) { _ -> slideOffsetPx }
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
