/*
 * The library screens. LIBRARY lists the profile's favorites and playlists from model.library, each
 * as an Action row over a strip of its posters; a row opens FAVORITES or the playlist (PLAYLIST),
 * and a playlist row can be deleted. Coming back from a collection refocuses its row
 * (returnToCollection). FAVORITES and PLAYLIST show one collection as a grid of posters through
 * MediaGridScope.playlistCards: a long press and drag reorders the entries (PlaylistDragGestureHandler
 * saves favorites through orderFavorites, a playlist through editPlaylist), a poster opens the title,
 * and "Убрать" under a poster removes it (removeFavorite, or editPlaylist without the entry).
 */
package org.lanladex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.PlaylistPlay
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads model.library twice: Library lists each collection as an Action row plus a poster strip,
 * and Collection shows the one opened collection. Collection keeps five pieces of state and shares
 * them with PlaylistDragGestureHandler: saving, removing, the local order, the current drag, and
 * the latest entries and playlist. The order, while set, is drawn in place of the library's own
 * list. A remove tap is refused while a remove or a save is running. Focus goes back to a row only
 * after the library holds that row and the row has taken the shared FocusRequester.
 */
@Composable
internal fun Library(model: LanladexModel) {
    // optJSONArray returns null when the key is missing or is not an array, so each list depends
    // on how array treats null.
    val bookmarks = array(model.library.optJSONArray("bookmarks"))
    val playlists = array(model.library.optJSONArray("playlists"))
    // Only the row whose key equals returnToCollection attaches this requester, so at most that
    // one row (favorites or a playlist) is focused on return.
    val restore = remember { FocusRequester() }
    // Compared with "favorites" for the bookmarks row and with each playlist id for the playlist
    // rows.
    val back = model.returnToCollection
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Библиотека", style = MaterialTheme.typography.headlineSmall)
        Action(
            "Избранное · ${bookmarks.size}", Icons.Outlined.Favorite,
            if (back == "favorites") Modifier.focusRequester(restore) else Modifier,
        ) { model.go(Screen.FAVORITES) }
        CollectionStrip(model, bookmarks)
        for (playlist in playlists) {
            // getString throws a JSONException when a playlist has no id, while the present check
            // below uses optString.
            val id = playlist.getString("id")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The stored item_count wins over the array. A playlist with item_count 7 that
                // holds 3 items shows "· 7"; with no item_count it shows "· 3".
                Action(
                    "${playlist.optString("name")} · ${playlist.optInt("item_count", array(playlist.optJSONArray("items")).size)}",
                    Icons.Outlined.PlaylistPlay,
                    if (back == id) Modifier.focusRequester(restore) else Modifier,
                ) { model.openPlaylist(id) }
                Action("Удалить", Icons.Outlined.Delete) { model.deletePlaylist(id) }
            }
            // Uses the full items when present and otherwise the preview, so the strip can hold
            // fewer posters than the count shows.
            CollectionStrip(model, array(playlist.optJSONArray("items") ?: playlist.optJSONArray("preview")))
        }
    }
    // The row is only composed once the library holds that collection.
    val present = back == "favorites" || playlists.any { it.optString("id") == back }
    // Keyed on both values, so if the library loads after the return, the effect runs again once
    // present turns true.
    LaunchedEffect(back, present) { if (back != null && present) restoreCollectionFocus(restore, model) }
}

/**
 * Each entry is parsed again on every composition of its item, and each poster is a fixed 140 dp
 * wide.
 */
@Composable
private fun CollectionStrip(model: LanladexModel, entries: List<JSONObject>) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        items(entries.size) { index ->
            val media = Media.parse(entries[index])
            PosterCard(model, media, Modifier.width(140.dp)) { model.title(media) }
        }
    }
}

/** FAVORITES, or PLAYLIST for model.openedPlaylist: the collection's posters, reordered by dragging. */
@Composable
internal fun Collection(model: LanladexModel) {
    // list is null for FAVORITES and also when no playlist matches openedPlaylist. Then the header
    // reads "Избранное", there is no delete action, and a remove goes through removeFavorite.
    val list = if (model.screen == Screen.PLAYLIST) {
        array(model.library.optJSONArray("playlists")).firstOrNull { it.optString("id") == model.openedPlaylist }
    } else null
    val entries = if (model.screen == Screen.PLAYLIST) array(list?.optJSONArray("items") ?: list?.optJSONArray("preview"))
    else array(model.library.optJSONArray("bookmarks"))
    val gridState = rememberLazyGridState()
    // saving and removing together gate removal. drag.value?.id marks the card being dragged.
    val saving = remember { mutableStateOf(false) }
    val removing = remember { mutableStateOf<JSONObject?>(null) }
    val order = remember { mutableStateOf<List<JSONObject>?>(null) }
    val drag = remember { mutableStateOf<PlaylistDrag?>(null) }
    // The handler is remembered per gridState only, so these holders let it read the current
    // entries and playlist without being rebuilt.
    val latestEntries = rememberUpdatedState(entries)
    val latestList = rememberUpdatedState(list)
    val scope = rememberCoroutineScope()
    val handler = remember(gridState) {
        PlaylistDragGestureHandler(gridState, saving, removing, latestEntries, order, drag, model, latestList, scope)
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(list?.optString("name") ?: "Избранное", Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
            if (list != null) Action("Удалить плейлист", Icons.Outlined.Delete) { model.deletePlaylist(list.getString("id")) }
        }
        // handler serves as both the key and the gesture block, so the pointer input restarts only
        // when a new handler is made for a new gridState.
        LazyVerticalGrid(
            GridCells.Adaptive(150.dp),
            Modifier.fillMaxSize().pointerInput(handler, handler),
            gridState,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            MediaGridScope(this).playlistCards(order.value ?: entries, drag.value?.id, true) { entry, modifier ->
                val media = Media.parse(entry)
                Column(modifier) {
                    PosterCard(model, media, Modifier.fillMaxWidth()) { model.title(media) }
                    TextButton(
                        onClick = {
                            if (list == null) model.removeFavorite(entry)
                            else if (removing.value == null && !saving.value) {
                                // Set before the launch, so a second tap during the edit finds
                                // removing non-null and does nothing.
                                removing.value = entry
                                scope.launch {
                                    // The entry is filtered out by identity (!==), so only that
                                    // exact object is dropped even if another entry has the same
                                    // content. join waits for the edit, and finally clears the
                                    // flag even when the edit fails or is cancelled.
                                    try { model.editPlaylist(list, JSONArray(entries.filter { it !== entry })).join() }
                                    finally { removing.value = null }
                                }
                            }
                        },
                        content = removeButtonText,
                    )
                }
            }
        }
    }
}
