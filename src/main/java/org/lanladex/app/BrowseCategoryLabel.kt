/*
 * Label slot of a browse category chip: the category's label on one line.
 */
package org.lanladex.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

internal class BrowseCategoryLabel(private val genre: CatalogCategory) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(genre.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
