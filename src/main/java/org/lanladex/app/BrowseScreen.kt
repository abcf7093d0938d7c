/*
 * The browse screens (MOVIES, SERIES, ANIMATION, TV_SHOW, REALITY): a poster grid of one catalog
 * shelf, paged through model.loadShelf as the grid reaches its end. The screen fixes the shelf's
 * kind or category; the genre chips and the filter sheet (sort newest, genre) fill in the rest of
 * the shelf key. The grid's scroll position is kept per viewport (screen and key) in
 * model.catalogPositions and restored when the viewport comes back. A poster opens the title.
 */
package org.lanladex.app

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FilterList
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.IOException

/** The shelf of a browse screen: films and series by kind, the others by their catalog category. */
internal fun shelfKey(screen: Screen, genre: String?, newest: Boolean): CatalogShelfKey? = when (screen) {
    Screen.MOVIES -> CatalogShelfKey("movie", null, genre, newest)
    Screen.SERIES -> CatalogShelfKey("tv", null, genre, newest)
    Screen.ANIMATION -> CatalogShelfKey(null, "animation", genre, newest)
    Screen.TV_SHOW -> CatalogShelfKey(null, "tv-show", genre, newest)
    Screen.REALITY -> CatalogShelfKey(null, "reality", genre, newest)
    else -> null
}

@Composable
internal fun Browse(model: LanladexModel, screen: Screen, title: String) {
    // The chips and the sheet share one genre; both reset when another browse screen opens.
    val genreState = remember(screen) { mutableStateOf<Any?>(null) }
    var newest by remember(screen) { mutableStateOf(false) }
    var filterOpen by remember { mutableStateOf(false) }
    val key = shelfKey(screen, genreState.value as String?, newest) ?: return
    var genres by remember { mutableStateOf<List<CatalogCategory>>(emptyList()) }
    LaunchedEffect(Unit) {
        genres = try {
            model.catalogCategories().filter { it.group == "genre" }
        } catch (_: IOException) {
            emptyList()
        }
    }
    val viewport = "${screen.name}:$key"
    val state = remember(viewport) {
        val saved = model.catalogPositions.get(viewport)
        LazyGridState(saved?.first ?: 0, saved?.second ?: 0)
    }
    val gridFocused = remember { mutableStateOf(false) }
    var page by remember(key) { mutableStateOf(model.cachedShelf(key)?.page) }
    var loading by remember(key) { mutableStateOf(false) }
    var message by remember(key) { mutableStateOf("") }

    suspend fun load(offset: Int) {
        loading = true
        try {
            val loaded = model.loadShelf(key, offset)
            // A refresh that changes the first title starts the grid over, unless the user is in it.
            if (offset == 0 && loaded.items.firstOrNull()?.identity != page?.items?.firstOrNull()?.identity) {
                scrollGridToStartIfUnfocused(state, gridFocused)
            }
            page = loaded
            message = if (loaded.items.isEmpty()) "Здесь пока ничего нет." else ""
        } catch (_: IOException) {
            message = "Каталог временно недоступен."
        } finally {
            loading = false
        }
    }

    // A shelf fresher than two minutes is shown as cached; coming back to the app checks it again.
    LaunchedEffect(key, model.catalogResume) {
        if (model.cachedShelf(key)?.fresh != true) load(0)
    }
    LaunchedEffect(state, viewport) { collectCatalogPositions(state, model, viewport) }
    DisposableEffect(state, viewport) { CatalogPositionDisposable(model, viewport, state) }
    if (loading) ReportLoading()

    val colors = MaterialTheme.colorScheme
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, style = MaterialTheme.typography.headlineSmall, color = colors.onBackground, modifier = Modifier.weight(1f))
            Action("Фильтры", Icons.Outlined.FilterList, selected = genreState.value != null || newest) { filterOpen = true }
        }
        if (genres.isNotEmpty()) {
            val chips = FilterChipDefaults.filterChipColors(selectedContainerColor = colors.secondaryContainer)
            LazyRow(Modifier.focusGroup(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chip class is called as a composable member, not handed over as the lambda.
                val chip = BrowseCategoryChips(genres, genreState, chips)
                items(genres.size, contentType = BrowseContentTypeLookup(BrowseNullKey, genres)) { chip(this, it) }
            }
        }
        if (message.isNotEmpty()) Text(message, color = colors.onSurfaceVariant)
        LazyVerticalGrid(
            columns = GridCells.Adaptive(140.dp),
            state = state,
            modifier = Modifier.fillMaxSize().onFocusChanged { gridFocused.value = it.hasFocus },
            contentPadding = PaddingValues(horizontal = 5.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val grid = MediaGridScope(this)
            val shelf = page ?: return@LazyVerticalGrid
            grid.cards(shelf.items, { it.identity }) { media, modifier -> PosterCard(model, media, modifier) { model.title(media) } }
            // The next page loads when this last row comes into view.
            shelf.nextOffset?.let { next ->
                grid.item("more:$next") { LaunchedEffect(key, next) { if (!loading) load(next) } }
            }
        }
    }
    if (filterOpen) {
        CatalogFilterSheet(
            genres = genres,
            selectedGenre = genreState.value as String?,
            newest = newest,
            onDismiss = { filterOpen = false },
            onApply = { genre, sortNewest ->
                genreState.value = genre
                newest = sortNewest
                filterOpen = false
            },
        )
    }
}

/** One catalog title as a grid card: the poster, its title, and the kind and year below. */
@Composable
internal fun PosterCard(model: LanladexModel, media: Media, modifier: Modifier, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    PosterSurface(
        modifier = modifier.restoreMediaFocus(model, media),
        surface = colors.surface,
        outline = colors.primary,
        onClick = onClick,
    ) {
        Poster(media, Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(12.dp)))
        Column(Modifier.padding(8.dp)) {
            Text(media.title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(
                listOfNotNull(media.kindLabel, media.year).joinToString(" · "),
                color = colors.onSurfaceVariant,
                fontSize = 12.sp,
                maxLines = 1,
            )
        }
    }
}
