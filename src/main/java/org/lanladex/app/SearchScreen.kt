/*
 * The search screen (SEARCH): a query field whose edits go to model.editQuery (catalog suggestions
 * after a half-second pause), the keyboard's search key for a title search and an action for the
 * full search with releases (model.search). Found titles are poster cards that open the title, or,
 * while a history record is being linked, link it to that title; found releases are rows that open
 * the release. searchMessage tells what the search could not find.
 */
package org.lanladex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

@Composable
internal fun Search(model: LanladexModel) {
    val colors = MaterialTheme.colorScheme
    val linking = model.linkingHistory
    if (model.searching || model.suggesting) ReportLoading()
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = model.query,
                onValueChange = { model.editQuery(it, false) },
                label = { Text("Название") },
                singleLine = true,
                modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { model.search(false) }),
            )
            Action("Искать раздачи", Icons.Outlined.Search) { model.search(true) }
        }
        // While a history record is being linked, a found title links it instead of opening.
        if (linking != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Выберите карточку для «${linking.media.title}»", color = colors.primary, modifier = Modifier.weight(1f))
                Action("Отмена", Icons.Outlined.Close) { model.cancelHistoryLink() }
            }
        }
        if (model.searchMessage.isNotEmpty()) Text(model.searchMessage, color = colors.onSurfaceVariant)
        LazyVerticalGrid(
            columns = GridCells.Adaptive(140.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 5.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val grid = MediaGridScope(this)
            grid.cards(model.catalog, { it.identity }) { media, modifier ->
                PosterCard(model, media, modifier) { if (linking != null) model.linkHistory(media) else model.title(media) }
            }
            if (model.searchReleases.isNotEmpty()) {
                grid.item("header:releases") {
                    Text("Раздачи", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                }
            }
            for (release in model.searchReleases) {
                grid.item("release:${release.id}") {
                    // Providers, seeds and size over the release title.
                    val label = listOfNotNull(
                        release.providers.joinToString(" / "),
                        release.seeds?.let { "Сиды $it" },
                        release.bytes?.let { "%.1f ГБ".format(it / 1_073_741_824.0) },
                    ).joinToString(" · ")
                    Action("$label\n${release.title}", modifier = Modifier.fillMaxWidth()) { model.openRelease(release, null) }
                }
            }
        }
    }
}
