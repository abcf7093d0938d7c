/*
 * Renders a filter-panel category chip for a lazy-list index, selected while genreState equals the
 * category's id. Unlike the plain browse chip, it uses the default shape and colors and hands
 * filterOpenState to its click handler.
 */
package org.lanladex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class BrowseFilterCategoryChips(
    private val items: List<*>,
    private val genreState: MutableState<Any?>,
    private val filterOpenState: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // Elements that are not CatalogCategory throw here.
        val genre = items[i] as CatalogCategory
        val on = genreState.value == genre.id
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
