/*
 * The season's list position comes from model.seasonNumbers, so list items must follow that order;
 * for example, seasons [1, 2, 3] put season 3 at index 2.
 */
package org.lanladex.app

import androidx.compose.foundation.lazy.LazyListState

// Scrolls to the season's item only when it isn't already visible.
internal suspend fun scrollToSeason(
    model: LanladexModel,
    season: Int,
    list: LazyListState,
) {
    val index = model.seasonNumbers.indexOf(season)
    // indexOf gives -1 for an unknown season, which leaves the list untouched.
    if (index < 0) return
    val show = list.layoutInfo.visibleItemsInfo.any { it.index == index }
    if (show) return

    list.scrollToItem(index)
}
