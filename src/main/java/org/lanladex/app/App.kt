/*
 * The app's root. Until the model is logged in it shows the sign-in screen of the flavour (TvSignIn
 * on a TV, PhoneSignIn on a phone). Then it shows the screen the model is on, beside a sidebar of
 * the destinations whose marker follows navigationScreen; the phone adds the cast mini bar and the
 * cast controls sheet (shown while remoteControlsOpen). The
 * model moves between screens only through go, back and clearAccount, and system back goes to back.
 * A screen that go refuses (SPORT) shows its title.
 */
package org.lanladex.app

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.LiveTv
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SportsSoccer
import androidx.compose.material.icons.outlined.Tv
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material.icons.outlined.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp

/**
 * The order here is the sidebar order. ScreenContent also looks titles up in this list with first
 * for the five browse screens, so each of those screens needs an entry or that lookup throws
 * NoSuchElementException.
 */
private val destinations = listOf(
    Destination(Screen.HOME, "Главная", Icons.Outlined.Home),
    Destination(Screen.SEARCH, "Поиск", Icons.Outlined.Search),
    Destination(Screen.MOVIES, "Фильмы", Icons.Outlined.Movie),
    Destination(Screen.SERIES, "Сериалы", Icons.Outlined.Tv),
    Destination(Screen.ANIMATION, "Мультфильмы", cartoonsIcon),
    Destination(Screen.TV_SHOW, "Телешоу", Icons.Outlined.LiveTv),
    Destination(Screen.REALITY, "Реалити", Icons.Outlined.Videocam),
    Destination(Screen.SPORT, "Спорт", Icons.Outlined.SportsSoccer, enabled = false),
    Destination(Screen.WATCHING, "Смотрю", Icons.Outlined.PlayCircle),
    Destination(Screen.HISTORY, "История", Icons.Outlined.History),
    Destination(Screen.LIBRARY, "Библиотека", Icons.Outlined.VideoLibrary),
    Destination(Screen.SETTINGS, "Настройки", Icons.Outlined.Settings),
)

@Composable
fun App(vm: LanladexModel) {
    // Returning here keeps the back handler, sidebar and cast UI out of composition for as long as
    // the model is logged out.
    if (!vm.loggedIn) {
        if (BuildConfig.IS_TV) TvSignIn(vm) else PhoneSignIn(vm)
        return
    }
    // The handler is enabled only off HOME, so on HOME system back is not intercepted and falls
    // through to the activity's default handling.
    BackHandler(vm.screen != Screen.HOME) { vm.back() }
    val colors = MaterialTheme.colorScheme
    // The background comes before safeDrawingPadding, so the colour fills the area under the
    // system bars while the content stays inside the insets.
    LoadingSurface(Modifier.fillMaxSize().background(colors.background).safeDrawingPadding(), vm.busy) {
        // Text that sets no colour of its own reads on the dark background.
        CompositionLocalProvider(LocalContentColor provides colors.onBackground) {
            Column(Modifier.fillMaxSize()) {
                // Weight 1 gives the screen row all the height left over after the cast mini bar
                // below it.
                Row(Modifier.weight(1f)) {
                    // The player runs full width with no sidebar and, on the next line, no
                    // padding; every other screen gets the sidebar and 16.dp of padding.
                    if (vm.screen != Screen.PLAYER) Sidebar(vm)
                    Box(Modifier.weight(1f).fillMaxHeight().padding(if (vm.screen == Screen.PLAYER) 0.dp else 16.dp)) { ScreenContent(vm) }
                }
                if (!BuildConfig.IS_TV && vm.screen != Screen.PLAYER) CastMiniBar(vm)
                // The sheet stays in composition on every phone screen, the player included,
                // unlike the mini bar above it.
                if (!BuildConfig.IS_TV) CastControlsSheet(vm)
            }
        }
    }
}

@Composable
private fun ScreenContent(vm: LanladexModel) {
    when (vm.screen) {
        Screen.HOME -> Home(vm)
        Screen.SEARCH -> Search(vm)
        Screen.MOVIES, Screen.SERIES, Screen.ANIMATION, Screen.TV_SHOW, Screen.REALITY ->
            Browse(vm, vm.screen, destinations.first { it.screen == vm.screen }.title)
        Screen.SETTINGS -> Settings(vm)
        Screen.ACCOUNT -> Account(vm)
        Screen.UPDATES -> UpdatePage(vm.updates, null)
        Screen.HISTORY -> TvHistory(vm, vm.historyRows)
        Screen.WATCHING -> {
            // The producer coroutine restarts each time historyRows changes, and TvWatching sees
            // an empty list until vm.watching returns.
            val rows by produceState(emptyList<History>(), vm.historyRows) { value = vm.watching(vm.historyRows) }
            TvWatching(vm, rows)
        }
        // The same REMOTE screen shows the TV's own remote screen on a TV and the cast device
        // picker on a phone.
        Screen.REMOTE -> if (BuildConfig.IS_TV) TvRemoteScreen(vm, null) else CastDeviceScreen(vm)
        Screen.MEDIA -> MediaScreen(vm)
        Screen.FILES -> Files(vm)
        Screen.LIBRARY -> Library(vm)
        Screen.FAVORITES, Screen.PLAYLIST -> Collection(vm)
        Screen.PLAYER -> PlayerScreen(vm)
        else -> Text(
            destinations.firstOrNull { it.screen == vm.screen }?.title ?: vm.screen.name,
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.onBackground,
        )
    }
}

/** The destinations; the marker slides to the row of navigationScreen. */
@Composable
private fun Sidebar(vm: LanladexModel) {
    val colors = MaterialTheme.colorScheme
    // These are the bounds of each row, keyed by screen. A state map is used so that the marker
    // recomposes once onGloballyPositioned reports the bounds, which happens after the first
    // layout.
    val rows = remember { mutableStateMapOf<Screen, Rect>() }
    Box(Modifier.width(220.dp).fillMaxHeight()) {
        Column(
            Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            for (destination in destinations) {
                // The marker follows navigationScreen rather than screen. A navigationScreen with
                // no destination row leaves every row unmarked, and the lookup at the end of this
                // function then finds nothing.
                val current = vm.navigationScreen == destination.screen
                // This remember is called inside the loop, which is stable only because
                // destinations is a fixed list and each row keeps the same call position.
                val focused = remember { mutableStateOf(false) }
                // The value animates between 0 and 1, reaching 1 when the row is focused or
                // current.
                val light = animateFloatAsState(if (focused.value || current) 1f else 0f, label = "Sidebar")
                // The key is the State holder light, not its current value, so this is rebuilt
                // only when the colours change and not on every animation frame.
                val iconColor = remember(colors, light) { SidebarItemIconColor(colors.onSurfaceVariant, colors.primary, light) }
                Row(
                    Modifier
                        .onGloballyPositioned { rows[destination.screen] = it.boundsInParent() }
                        .onFocusChanged { focused.value = it.isFocused }
                        .focusPaint(focused.value, 12.dp, colors.primary, focusFill = colors.secondaryContainer)
                        .clickable(enabled = destination.enabled) { vm.go(destination.screen) }
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(destination.icon, null, Modifier.size(22.dp), tint = iconColor())
                    Text(
                        destination.title,
                        color = if (destination.enabled) colors.onSurface else colors.onSurfaceVariant,
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
            }
        }
        // The marker is drawn after the Column inside the same Box, so it sits on top of the rows.
        // There is no marker until the current row has been laid out.
        rows[vm.navigationScreen]?.let { TvMenuMarker(it, colors.primary) }
    }
}
