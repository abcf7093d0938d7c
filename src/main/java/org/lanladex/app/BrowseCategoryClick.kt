/*
 * Click handlers of the browse category chips: picking a chip stores its category id in the shared
 * genreState; in the filter panel the pick also closes the panel.
 */
package org.lanladex.app

import androidx.compose.runtime.MutableState

internal class BrowseCategoryClick(
    private val genre: CatalogCategory,
    private val genreState: MutableState<Any?>,
) : () -> Unit {
    override fun invoke() {
        genreState.value = genre.id
    }
}

internal class BrowseFilterCategoryClick(
    private val genre: CatalogCategory,
    private val genreState: MutableState<Any?>,
    private val filterOpenState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        genreState.value = genre.id
        filterOpenState.value = false
    }
}
