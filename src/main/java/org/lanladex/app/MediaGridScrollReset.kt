/*
 * Jumps a lazy grid back to index zero, but leaves it alone while the grid holds focus or a scroll
 * or fling is running.
 */
package org.lanladex.app

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState

// Returns the grid to its first item unless the grid holds focus or is being scrolled.
suspend fun scrollGridToStartIfUnfocused(state: LazyGridState, gridFocused: MutableState<Boolean>) {
  if (!gridFocused.value && !state.isScrollInProgress) {
    state.scrollToItem(0)
  }
}
