/*
 * The home screen (HOME): the resume row of unfinished titles from the history, then the popular
 * films and series the model loads on go(HOME). The first popular title with artwork is the
 * featured card; the rest are poster cards, films and series in their own sections. Titles already
 * in the resume row are left out of the popular ones.
 */
package org.lanladex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun Home(model: LanladexModel) {
    val resumes = remember(model.historyRows) { resumeCandidates(model.historyRows) }
    val selection = remember(model.popular, model.popularSeries, resumes) {
        homeSelection(discoveryTitles(model.popular.map { it.first } + model.popularSeries, resumes, newest = false))
    }
    val (series, films) = selection.tiles.partition { it.kind == "tv" }
    if (model.popularLoading || model.seriesLoading) ReportLoading()
    val colors = MaterialTheme.colorScheme
    LazyVerticalGrid(
        columns = GridCells.Adaptive(140.dp),
        state = rememberLazyGridState(),
        modifier = Modifier.fillMaxSize().focusRestorer(),
        contentPadding = PaddingValues(horizontal = 5.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        val grid = MediaGridScope(this)
        if (resumes.isNotEmpty()) grid.item("resume") { ResumeShelf(model, resumes) }
        selection.featured?.let { featured -> grid.item("featured:${featured.identity}") { HomeSpotlight(model, featured) } }
        if (model.popularMessage.isNotEmpty()) {
            grid.item("message") { Text(model.popularMessage, color = colors.onSurfaceVariant) }
        }
        for ((header, titles) in listOf("Популярные фильмы" to films, "Популярные сериалы" to series)) {
            if (titles.isEmpty()) continue
            grid.item("header:$header") {
                Text(header, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            }
            grid.cards(titles, { it.identity }) { media, modifier -> PosterCard(model, media, modifier) { model.title(media) } }
        }
    }
}
