/*
 * Streams the grid's first visible index and scroll offset, such as (12, 40), into the model per
 * viewport until the calling coroutine is cancelled.
 */
package org.lanladex.app

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.snapshotFlow

internal suspend fun collectCatalogPositions(state: LazyGridState, model: LanladexModel, viewport: String) {
    val positions = snapshotFlow {
        state.firstVisibleItemIndex to state.firstVisibleItemScrollOffset
    }
    positions.collect(CatalogPositionCollector(model, viewport))
}
