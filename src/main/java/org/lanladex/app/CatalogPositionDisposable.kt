/*
 * Saves the grid's scroll position into the model's catalogPositions, keyed by viewport, when the
 * effect is disposed. The first visible index and its pixel offset are paired, so a later restore
 * can land mid-card.
 */
package org.lanladex.app

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.DisposableEffectResult

// On dispose, stores the grid's first visible item and its scroll offset for this
// viewport, as long as the user is logged in.
class CatalogPositionDisposable(
  private val model: LanladexModel,
  private val viewport: String,
  private val state: LazyGridState,
) : DisposableEffectResult {
  override fun dispose() {
    // When logged out, nothing is written, so any earlier entry for this viewport stays as it was.
    if (model.loggedIn) {
      model.catalogPositions.put(
        viewport,
        state.firstVisibleItemIndex to state.firstVisibleItemScrollOffset,
      )
    }
  }
}
