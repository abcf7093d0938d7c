/*
 * Renders a filter-panel genre chip per lazy-list index: the element is cast to CatalogCategory
 * and marked selected while genreState equals its id.
 */
package org.lanladex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class BrowseFilterGenreChips(
    private val items: List<*>,
    private val genreState: MutableState<Any?>,
    private val filterOpenState: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val genre = items[i] as CatalogCategory
        val on = genreState.value == genre.id
        // Keyed on the state and the genre, so the handler, which also gets filterOpenState,
        // survives recomposition.
        val select = remember(genreState, genre) {
            BrowseFilterCategoryClick(genre, genreState, filterOpenState)
        }
        FilterChip(
            selected = on,
            onClick = select,
            // Called inside a lambda: the class handed over itself has no composable invoke to run.
            label = { BrowseCategoryLabel(genre)() },
        )
    }
}
