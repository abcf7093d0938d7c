/*
 * Builds parts of the player overlay: a readout of the current brightness or volume level during a
 * gesture, and a gear button that opens a dropdown of settings panels. The dropdown keeps no open
 * state of its own. The caller passes in expanded and gets every action back through the onOpen,
 * onDismiss, onSelect and onRotate callbacks. requestPanel hands a chosen panel back through
 * shared state: it clears activePanel, calls registerTouch and then sets requestedPanel.
 */
package org.lanladex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.material.icons.automirrored.filled.RotateRight
import androidx.compose.material.icons.filled.Brightness6
import androidx.compose.material.icons.filled.ClosedCaption
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.sp
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.clickable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.flow.first
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Divider
import androidx.media3.common.PlaybackParameters
import com.google.common.collect.ImmutableList
import kotlin.math.abs
import android.app.Activity
import android.content.pm.ActivityInfo
import android.media.AudioManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import kotlinx.coroutines.delay

@Composable
private fun GestureLevelIndicator(level: GestureLevel) {
    Row(
        Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // One brightness flag picks both the icon and the label, so any level whose brightness is
        // false is shown as volume.
        Icon(if (level.brightness) Icons.Default.Brightness6 else Icons.Default.VolumeUp, null)
        // percent is printed as given, with no clamping. A brightness level with percent 65 reads
        // "Яркость 65%".
        Text("${if (level.brightness) "Яркость" else "Громкость"} ${level.percent}%")
    }
}

@Composable
private fun PlaybackSettings(
    expanded: Boolean,
    hasEpisodes: Boolean,
    onOpen: () -> Unit,
    onDismiss: () -> Unit,
    onSelect: (Panel) -> Unit,
    onRotate: () -> Unit
) {
    // The Box anchors the DropdownMenu to the gear button, so the menu opens from it.
    Box {
        IconButton(onClick = onOpen) { Icon(Icons.Default.Settings, "Настройки воспроизведения", tint = Color.White) }
        // widthIn sets only a minimum width of 190 dp, so longer labels can make the menu wider.
        DropdownMenu(expanded = expanded, onDismissRequest = onDismiss, modifier = Modifier.widthIn(min = 190.dp)) {
            PlaybackSettingsItems(onSelect, hasEpisodes, onRotate)
        }
    }
}

@Composable
private fun ColumnScope.PlaybackSettingsItems(onSelect: (Panel) -> Unit, hasEpisodes: Boolean, onRotate: () -> Unit) {
    DropdownMenuItem({ Text("Звуковая дорожка") }, { onSelect(Panel.AUDIO) }, leadingIcon = { Icon(Icons.Default.GraphicEq, null) })
    DropdownMenuItem({ Text("Субтитры") }, { onSelect(Panel.SUBTITLES) }, leadingIcon = { Icon(Icons.Default.ClosedCaption, null) })
    DropdownMenuItem({ Text("Качество видео") }, { onSelect(Panel.QUALITY) }, leadingIcon = { Icon(Icons.Default.HighQuality, null) })
    DropdownMenuItem({ Text("Скорость") }, { onSelect(Panel.SPEED) }, leadingIcon = { Icon(Icons.Default.Speed, null) })
    // When hasEpisodes is false, the episodes entry is left out, and the menu shows six items
    // instead of seven.
    if (hasEpisodes) DropdownMenuItem({ Text("Серии") }, { onSelect(Panel.EPISODES) }, leadingIcon = { Icon(Icons.AutoMirrored.Filled.PlaylistPlay, null) })
    DropdownMenuItem({ Text("Расширенные настройки") }, { onSelect(Panel.TIMER) }, leadingIcon = { Icon(Icons.Default.Tune, null) })
    // Rotation is not a Panel, so this item calls onRotate directly. None of these items closes
    // the menu itself; that is left to the callbacks.
    DropdownMenuItem({ Text("Поворот видео") }, onRotate, leadingIcon = { Icon(Icons.AutoMirrored.Filled.RotateRight, null) })
}

// Closes the current panel, keeps the controls visible and switches to the given panel.
private fun requestPanel(
    panel: Panel,
    activePanel: MutableState<Panel?>,
    controlsVisible: MutableState<Boolean>, tapCounter: MutableLongState,
    requestedPanel: MutableState<Panel?>
) {
    // Only requestedPanel receives the new panel, while activePanel is just cleared, so the actual
    // switch is left to whatever code reads requestedPanel.
    activePanel.value = null
    registerTouch(controlsVisible, tapCounter)
    requestedPanel.value = panel
}

/*
 * Builds compact media-player controls in Compose: round transport buttons and a slim seek
 * timeline with time labels on both sides. The timeline shows the position it is given and passes
 * each drag value to update, so the caller must store that value and pass it back as position for
 * the thumb to move. finish runs once a drag ends.
 */
@Composable
private fun MobileTransport(label: String, icon: ImageVector, primary: Boolean = false, onClick: () -> Unit) {
    // A primary button gets a 56dp touch target and a 49dp filled disc, so the accent disc nearly
    // fills it; other buttons put a 36dp translucent black disc inside 48dp.
    IconButton(onClick, Modifier.size(if (primary) 56.dp else 48.dp)) {
        Box(Modifier.size(if (primary) 49.dp else 36.dp).background(if (primary) MaterialTheme.colorScheme.primary else Color.Black.copy(alpha = .48f), CircleShape), contentAlignment = Alignment.Center) {
            Icon(icon, label, Modifier.size(if (primary) 28.dp else 22.dp), tint = if (primary) MaterialTheme.colorScheme.onPrimary else Color.White)
        }
    }
}

@Composable
private fun RowScope.CompactTimeline(position: Long, duration: Long, update: (Long) -> Unit, finish: () -> Unit) {
    val maximum = duration.toFloat()
    // Clamping keeps the slider value inside its range: position 130 with duration 100 shows 100,
    // and -5 shows 0.
    val value = position.toFloat().coerceIn(0f, maximum)
    val accent = MaterialTheme.colorScheme.primary
    Text(timeLabel(position), color = Color.White, fontSize = 12.sp)
    Slider(
        value = value,
        onValueChange = { update(it.toLong()) },
        valueRange = 0f..maximum,
        onValueChangeFinished = finish,
        modifier = Modifier.weight(1f).height(36.dp),
        track = { state ->
            // Thin track: dim full-width line, accent line up to the current position
            Canvas(Modifier.fillMaxWidth().height(3.dp)) {
                val y = size.height / 2
                // The stroke width equals the canvas height (3dp), so the line fills the canvas
                // vertically.
                drawLine(Color.White.copy(alpha = .28f), Offset(0f, y), Offset(size.width, y), size.height, StrokeCap.Round)
                // For example, value 30 with duration 120 gives 0.25, so the accent covers a
                // quarter of the width.
                val progress = (state.value / duration).coerceIn(0f, 1f)
                val activeWidth = size.width * progress
                // Skipping a zero-length line stops the round cap from drawing a dot at the start.
                if (activeWidth > 0f) drawLine(accent, Offset(0f, y), Offset(activeWidth, y), size.height, StrokeCap.Round)
            }
        },
        thumb = { Box(Modifier.size(9.dp).background(accent, CircleShape)) },
    )
    Text(timeLabel(duration), color = Color.White.copy(alpha = .82f), fontSize = 12.sp)
}

/**
 * Only adds focusability through focusable() and draws nothing of its own.
 */
private fun Modifier.hiddenFocus(): Modifier = focusable()

/*
 * Draws round transport buttons, sized and tinted for a primary action or for focus, and hosts a
 * panel in a dialog whose visibility is driven by a transition state. Dismissing only flips the
 * transition target to hidden. The caller's close callback runs only from the effect, once that
 * hide has settled.
 */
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

/*
 * Renders the option list for an open player side panel, picking its content by which Panel is
 * shown. The episodes panel lays out the model's episodes in a height-capped grid, scrolled to and
 * focused on the item now playing. Other panels list player track groups or quality variants in a
 * capped column. Track groups are copied from a player listener into Compose state so the lists
 * recompose when tracks change. Every pick goes through the model and then calls close to dismiss
 * the panel.
 */
/**
 * Shared cap so neither the grid nor the column grows past this height; longer lists scroll inside
 * it.
 */
private val PanelMaxHeight = 265.dp

@Composable
internal fun PanelOptions(model: LanladexModel, panel: Panel, close: () -> Unit) {
    if (panel == Panel.EPISODES) {
        val episodes = model.episodes
        // indexOfFirst gives -1 when nothing matches or nowPlaying is null, and coerceAtLeast pins
        // that to 0; for example, with five episodes and no match the grid starts at index 0.
        val startIndex = episodes.indexOfFirst { model.nowPlaying?.matches(it) == true }.coerceAtLeast(0)
        // Opens scrolled to the current episode.
        val gridState = rememberLazyGridState(initialFirstVisibleItemIndex = startIndex)
        // Focus moves to the current episode once the grid has been laid out.
        val firstFocus = remember { FocusRequester() }
        LazyVerticalGrid(
            columns = episodeGridCells(),
            modifier = Modifier.heightIn(max = PanelMaxHeight),
            state = gridState,
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keying by id keeps each item's state and focus tied to its episode rather than to
            // its position in the list.
            items(episodes, key = { it.id }) { media ->
                PanelOptionsEpisodeItem(
                    media = media,
                    startIndex = startIndex,
                    firstFocus = firstFocus,
                    model = model,
                    episodes = episodes,
                    close = close,
                )
            }
        }
        // Skipped on an empty list, since no item would carry firstFocus for requestFocus to act
        // on.
        if (episodes.isNotEmpty()) {
            val current = episodes.getOrNull(startIndex)
            // Keyed by the current episode's id, so focus is requested again only when that
            // episode changes, not on every recomposition.
            LaunchedEffect(current?.id) {
                // Waiting one frame lets the grid compose the item holding firstFocus before focus
                // is requested.
                withFrameNanos {}
                firstFocus.requestFocus()
            }
        }
        // Returning here keeps the episodes panel from registering the track listener and building
        // the column below.
        return
    }
    // Track groups are kept in state; the listener below updates them.
    val player = model.player
    // remember is keyed by the player, so a new player instance starts from its own current
    // groups.
    val tracksState = remember(player) { mutableStateOf(model.player.currentTracks.groups) }
    var tracks by tracksState
    // The listener is removed on dispose or when the player changes, so a replaced player no
    // longer writes into this state.
    DisposableEffect(model.player) {
        val listener = object : Player.Listener {
            override fun onTracksChanged(currentTracks: Tracks) {
                tracks = currentTracks.groups
            }
        }
        model.player.addListener(listener)
        onDispose { model.player.removeListener(listener) }
    }
    // Quality options are loaded by the model for the item now playing.
    if (panel == Panel.QUALITY) {
        // Reloads only when the identity of the item now playing changes.
        LaunchedEffect(model.nowPlaying?.identity) { model.loadPlayerVariants() }
    }
    LazyColumn(
        modifier = Modifier.heightIn(max = PanelMaxHeight),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        when (panel) {
            Panel.SUBTITLES -> {
                item {
                    // Off shows as selected when no text track is selected; picking it passes null
                    // to applyPlayerTextTrack and then closes the panel.
                    TrackChip("Off", model.trackSelectionForType(C.TRACK_TYPE_TEXT).isEmpty) {
                        model.applyPlayerTextTrack(C.TRACK_TYPE_TEXT, null)
                        close()
                    }
                }
                items(tracks) { group ->
                    PlayerTrackRow(group.type, C.TRACK_TYPE_TEXT, group.mediaTrackGroup, model, model.playerLabels, close)
                }
            }

            // Audio goes through the model's options, so the choice is remembered for the series;
            // quality lists the releases first, as the variant picker needs.
            Panel.AUDIO, Panel.QUALITY, Panel.SPEED, Panel.TIMER -> panelOptionItems(panel, model, close, tracksState)

            else -> {
                val variants = model.playerVariants
                items(variants) { variant ->
                    val selection = model.trackSelectionForType(C.TRACK_TYPE_VIDEO)
                    // Non-adaptive groups get a single-choice chip that selects one track and
                    // closes; adaptive groups get a CheckFlagsButton that is handed the whole
                    // selection and whether the group has an override.
                    if (!selection.isAdaptive[variant.trackGroupIndex]) {
                        TrackChip(
                            label = variant.label,
                            selected = selection.isTrackSelected(variant.trackIndex),
                            onPicked = {
                                model.selectPlayerTrack(C.TRACK_TYPE_VIDEO, variant.trackGroupIndex, variant.trackIndex)
                                close()
                            },
                        )
                    } else {
                        CheckFlagsButton(
                            hasOverride = selection.hasOverride(variant.trackGroupIndex),
                            trackGroupIndex = variant.trackGroupIndex,
                            trackIndex = variant.trackIndex,
                            trackType = C.TRACK_TYPE_VIDEO,
                            selection = selection,
                            label = variant.label,
                            checked = selection.isTrackSelected(variant.trackIndex),
                            model = model,
                        )
                    }
                }
            }
        }
    }
}

/*
 * Builds the rows of the player's settings panels inside a lazy list. For each Panel value,
 * panelOptionItems adds rows for releases, track choices, the sleep timer or playback speed. Each
 * row is an Action that applies the choice to the model or player and then calls onDone. Track
 * rows read whatever Tracks groups the caller last stored in groupsHolder. Audio options come from
 * the model, while video and text rows map directly to group and index pairs, which trackName
 * labels.
 */
private fun LazyListScope.releasesHeader() {
    item { Text("Озвучка", color = PlayerMuted, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) }
}

private fun LazyListScope.releasesFooter() {
    item { Divider(Modifier.padding(top = 6.dp)) }
}

private fun LazyListScope.checkingOptionsNotice() {
    item {
        Text("Проверяю, какие озвучки сейчас дают поток… это может занять несколько секунд", color = PlayerMuted, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
    }
}

private fun LazyListScope.panelOptionItems(panel: Panel, model: LanladexModel, onDone: () -> Unit, groupsHolder: MutableState<ImmutableList<Tracks.Group>>) {
    when (panel) {
        Panel.QUALITY, Panel.AUDIO, Panel.SUBTITLES -> {
            // QUALITY maps to video tracks and AUDIO to audio tracks; anything else reaching this
            // branch, which here is only SUBTITLES, maps to text.
            val type = when (panel) { Panel.QUALITY -> C.TRACK_TYPE_VIDEO; Panel.AUDIO -> C.TRACK_TYPE_AUDIO; else -> C.TRACK_TYPE_TEXT }
            if (panel == Panel.QUALITY && model.releases.isNotEmpty()) {
                releasesHeader()
                // Rows are keyed by release id, so ids must be unique within model.releases,
                // because duplicate keys in a lazy list throw.
                items(model.releases, key = { it.id }) { release ->
                    Action(
                        label = release.title,
                        selected = model.currentVariantId == release.id,
                        onClick = { model.switchVariant(release); onDone() },
                    )
                }
                releasesFooter()
            }
            if (panel == Panel.QUALITY && model.checkingOptions) {
                checkingOptionsNotice()
            }
            item {
                // For subtitles the first row turns the text track type off; for video it clears
                // overrides with the disabled flag false, which leaves automatic selection.
                val off = type == C.TRACK_TYPE_TEXT
                // remember keeps one lambda across recompositions while type, model and onDone
                // stay the same.
                val onClick = remember(type, model, onDone) {
                    {
                        // Audio is reset through the model rather than the track selection
                        // parameters, so the model's own audio state stays in step.
                        if (type == C.TRACK_TYPE_AUDIO) model.chooseAudio(null)
                        else model.player.trackSelectionParameters = model.player.trackSelectionParameters.buildUpon().clearOverridesOfType(type).setTrackTypeDisabled(type, off).build()
                        onDone()
                    }
                }
                Action(if (off) "Выключить" else "Авто", onClick = onClick)
            }
            // Для звука список вариантов строит модель из групп дорожек.
            if (type == C.TRACK_TYPE_AUDIO) {
                val options = model.audioOptions(groupsHolder.value)
                items(options) { opt ->
                    Action(
                        label = opt.choice.displayName(opt.group.getTrackFormat(opt.index).channelCount),
                        selected = opt.group.isTrackSelected(opt.index),
                        onClick = { model.chooseAudio(opt); onDone() },
                    )
                }
            } else {
                val groups = groupsHolder.value.filter { it.type == type }
                // Only supported tracks are listed; a group of length 3 whose track 1 is
                // unsupported yields the pairs (group, 0) and (group, 2).
                val options = groups.flatMap { group ->
                    (0 until group.length).filter { group.isTrackSupported(it) }.map { i -> group to i }
                }
                items(options) { (group, index) ->
                    val selected = group.isTrackSelected(index)
                    val label = group.trackName(index, type)
                    val onClick = remember(group, index, type, model, onDone) {
                        PanelTrackAction(model, type, group, index, onDone)
                    }
                    Action(label, selected = selected, onClick = onClick)
                }
            }
        }
        Panel.TIMER -> {
            // Values are minutes and are passed unchanged to model.timer.
            items(listOf(30, 60, 120, 180)) { min ->
                val onClick = remember(model, min, onDone) {
                    { model.timer(min); onDone() }
                }
                Action("$min минут", onClick = onClick)
            }
            // «До конца серии» — только когда играет эпизод.
            if (model.nowPlaying?.kind == "episode") {
                item {
                    // The row ending playback at the end of the episode calls timer with null.
                    val onClick = remember(model, onDone) { { model.timer(null); onDone() } }
                    Action("До конца серии", onClick = onClick)
                }
            }
            item {
                val onClick = remember(model, onDone) { { model.stopTimer(); onDone() } }
                Action("Выключить", onClick = onClick)
            }
        }
        Panel.SPEED -> items(listOf(0.75f, 1f, 1.25f, 1.5f, 2f)) { speed ->
            val onClick = remember(speed, model, onDone) {
                { model.player.setPlaybackParameters(PlaybackParameters(speed)); onDone() }
            }
            // Speeds are compared with a 0.01 tolerance, so a current speed of 1.2499 still marks
            // 1.25 as selected.
            Action("${speed}x", selected = abs(model.player.playbackParameters.speed - speed) < 0.01f, onClick = onClick)
        }
        // The episodes panel adds no rows here.
        Panel.EPISODES -> Unit
    }
}

/** Имя дорожки для списка: название, язык и высота кадра (для видео); если пусто — «Дорожка N». */
internal fun Tracks.Group.trackName(index: Int, type: Int): String {
    val format = getTrackFormat(index)
    // For a video track with no label, language "en" and height 1080, this gives "en · 1080p";
    // "und" and a height of zero or less are dropped.
    val parts = listOfNotNull(
        format.label,
        format.language?.takeIf { it != "und" },
        format.height.takeIf { type == C.TRACK_TYPE_VIDEO && it > 0 }?.let { "${it}p" },
    )
    // An empty parts list joins to an empty string, so index 1 falls back to "Дорожка 2".
    return parts.joinToString(" · ").ifBlank { "Дорожка ${index + 1}" }
}

/*
 * The player screen (Screen.PLAYER): the video with its overlay. A tap (or a key while hidden)
 * shows the controls, which hide again five seconds after the last interaction while playing.
 * Horizontal drags and the D-pad seek through a pending target, vertical drags change brightness
 * and volume, a pinch fills or fits. The gear (phone) or the action row (TV) opens the panels.
 * System back closes one layer at a time (onBackPressed). In picture-in-picture only the video shows.
 */
@Composable
internal fun PlayerScreen(model: LanladexModel) {
    val context = LocalContext.current
    val activity = context as? Activity
    val controls = remember { mutableStateOf(true) }
    val touches = remember { mutableLongStateOf(0L) }
    val menu = remember { mutableStateOf(false) }
    val panel = remember { mutableStateOf<Panel?>(null) }
    val dpadTarget = remember { mutableStateOf<Long?>(null) }
    val heldKey = remember { mutableStateOf<Int?>(null) }
    val preview = remember { mutableStateOf<Long?>(null) }
    val scrubOffset = remember { mutableStateOf<Long?>(null) }
    val level = remember { mutableStateOf<GestureLevel?>(null) }
    val adjusting = remember { mutableStateOf(false) }
    val zoomedFill = remember { newZoomedFillState() }
    val zoomFeedback = remember { mutableStateOf<String?>(null) }
    val fullscreen = remember { newFullscreenState() }
    val requesters = remember { Panel.entries.associateWith { FocusRequester() } }
    val screenFocus = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val audio = remember(context) { context.getSystemService(AudioManager::class.java) }
    val pictureInPicture = (activity as? MainActivity)?.playbackInPictureInPicture == true
    // System bars hide while the player shows; brightnessEffect brings them and the brightness back.
    DisposableEffect(activity) {
        activity?.let { WindowCompat.getInsetsController(it.window, it.window.decorView).hide(WindowInsetsCompat.Type.systemBars()) }
        brightnessEffect(activity, this)
    }
    LaunchedEffect(fullscreen.value) {
        activity?.requestedOrientation = if (fullscreen.value) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
    BackHandler { onBackPressed(model, dpadTarget, heldKey, controls, touches, menu, panel) }
    LaunchedEffect(touches.longValue, model.playing, panel.value, menu.value) {
        delay(5_000)
        if (model.playing && panel.value == null && !menu.value) controls.value = false
    }
    // The D-pad target is sought once the arrow is released and no other press follows.
    LaunchedEffect(dpadTarget.value, heldKey.value) {
        val target = dpadTarget.value ?: return@LaunchedEffect
        if (heldKey.value != null) return@LaunchedEffect
        delay(800)
        model.seek(target)
        dpadTarget.value = null
    }
    LaunchedEffect(zoomFeedback.value) { if (zoomFeedback.value != null) { delay(1_500); zoomFeedback.value = null } }
    LaunchedEffect(Unit) { screenFocus.requestFocus() }
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .onKeyEvent(PlayerScreenKeyHandler(controls.value, model, dpadTarget, heldKey, touches, controls))
            .focusRequester(screenFocus).focusable()
            .pointerInput(Unit, PinchZoomHandler(preview, scrubOffset, level, adjusting, zoomedFill, zoomFeedback))
            .pointerInput(Unit, PlayerScreenSeekHandler(model, scrubOffset, preview, controls, touches))
            .pointerInput(Unit, PlayerVerticalDragHandler(audio, activity, adjusting, level))
            .pointerInput(Unit) { detectTapGestures { toggleControls(controls); touches.longValue++ } },
    ) {
        AndroidView(
            factory = { createPlayerView(model, it) },
            modifier = Modifier.fillMaxSize(),
            onRelease = ::releasePlayerView,
            update = { updatePlayerView(model, false, zoomedFill, it) },
        )
        if (pictureInPicture) return@Box
        level.value?.takeIf { adjusting.value }?.let { Box(Modifier.align(Alignment.Center)) { GestureLevelIndicator(it) } }
        zoomFeedback.value?.let { Box(Modifier.align(Alignment.Center)) { TimeLabel(it) } }
        val intended = if (dpadTarget.value != null) dpadTarget else preview
        intended.value?.let { target ->
            Box(Modifier.align(Alignment.TopCenter)) { timeRow(model, scrubOffset.value ?: (target - model.position), intended) }
        }
        if (!controls.value && model.playerError.isEmpty()) return@Box
        Column(Modifier.fillMaxSize().background(Color.Black.copy(alpha = .4f)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(model.nowPlaying?.title.orEmpty(), Modifier.weight(1f), Color.White, style = MaterialTheme.typography.titleMedium)
                model.timerStatus?.takeIf { it.isNotEmpty() }?.let { TimeLabel(it) }
                if (!BuildConfig.IS_TV) PlaybackSettings(
                    menu.value, model.episodes.isNotEmpty(),
                    onOpen = { openSettingsMenu(menu, controls, touches) },
                    onDismiss = { closeSettingsMenu(menu, controls, touches) },
                    onSelect = { selectPanel(menu, panel, controls, touches, it) },
                    onRotate = { toggleFullscreenTouch(menu, fullscreen, controls, touches) },
                )
            }
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                if (model.playerError.isNotEmpty()) Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(model.playerError, color = Color.White)
                    Action("Повторить", Icons.Default.Refresh) { retryPlayback(model) }
                }
            }
            val episode = model.nowPlaying?.kind == "episode"
            val transport: @Composable (String, ImageVector, Boolean, () -> Unit) -> Unit =
                if (BuildConfig.IS_TV) { label, icon, primary, click -> RoundTransport(label, icon, primary = primary, onClick = click) }
                else { label, icon, primary, click -> MobileTransport(label, icon, primary, click) }
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(14.dp, Alignment.CenterHorizontally), Alignment.CenterVertically) {
                if (episode) transport("Предыдущая серия", Icons.Default.SkipPrevious, false) { previousEpisodeButton(model, controls, touches) }
                transport("Назад 10 секунд", Icons.Default.Replay10, false) { seekBackButton(model, controls, touches) }
                if (model.playRequested) transport("Пауза", Icons.Default.Pause, true) { playPauseButton(model, controls, touches) }
                else transport("Воспроизвести", Icons.Default.PlayArrow, true) { playPauseButton(model, controls, touches) }
                transport("Вперёд 10 секунд", Icons.Default.Forward10, false) { seekForwardButton(model, controls, touches) }
                if (episode) transport("Следующая серия", Icons.Default.SkipNext, false) { nextEpisodeButton(model, controls, touches) }
            }
            Row(
                Modifier.onPreviewKeyEvent(PlayerScreenFocusKeyHandler(model, focusManager, heldKey, dpadTarget, touches, controls)).semantics { seekBarSemantics() },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CompactTimeline(preview.value ?: dpadTarget.value ?: model.position, model.duration, { onSeekChange(preview, controls, touches, it) }, { onSeekFinished(model, preview) })
            }
            if (BuildConfig.IS_TV) LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                buildPanelActions(model, requesters, controls, panel, touches)
            }
        }
    }
    panel.value?.let { open ->
        ModalPanel(model, open) {
            panel.value = null
            registerTouch(controls, touches)
        }
    }
    EditionPrompt(model)
}
