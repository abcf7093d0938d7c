/*
 * Draws one watching-grid card from the History at the given index, with an episode replaced by
 * its parent series. Clicking the card opens that title through the model. Inside, a poster sits
 * beside a column of title, ratings and viewing position.
 */
package org.lanladex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

private class TvWatchingGridItemContent(
    private val items: List<Any?>,
    private val model: LanladexModel,
    private val colors: ColorScheme,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(receiver: LazyGridItemScope, index: Int) =
        // An element that is not a History makes this cast throw ClassCastException.
        TvWatchingItem(items[index] as History, model, colors)
}

@Composable
internal fun TvWatchingItem(history: History, model: LanladexModel, colors: ColorScheme) {
        // Episodes are shown and opened as their parent series
        val item = history.media.parentSeries() ?: history.media
        PosterSurface(
            modifier = Modifier.fillMaxWidth().restoreMediaFocus(model, item),
            surface = colors.surface,
            outline = colors.primary,
            onClick = { model.title(item) },
        ) {
            Row(
                modifier = Modifier.padding(10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Poster(
                    item = item,
                    modifier = Modifier.size(width = 80.dp, height = 120.dp).clip(RoundedCornerShape(7.dp)),
                )
                Column(
                    modifier = Modifier.weight(1f).heightIn(min = 116.dp),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The title and position also read history, while the ratings need only the
                    // model and the resolved item.
                    ViewingTitle(item, history)
                    ViewingRatings(model, item)
                    ViewingPosition(history, Modifier.fillMaxWidth())
                }
            }
        }
    }
