/*
 * Renders one category chip per lazy-list index: the element is cast to CatalogCategory and shown
 * as a FilterChip, selected while the shared genreState holds its id, with the theme's medium
 * shape and the colors passed in.
 */
package org.lanladex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SelectableChipColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class BrowseCategoryChips(
    private val items: List<*>,
    private val genreState: MutableState<Any?>,
    private val chips: SelectableChipColors,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // Any element that is not a CatalogCategory throws ClassCastException here.
        val genre = items[i] as CatalogCategory
        val shape = MaterialTheme.shapes.medium

        val on = genreState.value == genre.id
        // Keyed on the state and the category, so recompositions reuse the same click handler.
        val select = remember(genreState, genre) {
            BrowseCategoryClick(genre, genreState)
        }
        FilterChip(
            selected = on,
            onClick = select,
            // Called inside a lambda: the class handed over itself has no composable invoke to run.
            label = { BrowseCategoryLabel(genre)() },
            shape = shape,
            colors = chips,
        )
    }
}
