/*
 * Renders one history row of a lazy list from its index. It looks up items[index], casts it to
 * TvHistoryItem and passes it to TvHistoryRow with the shared model and compact flag.
 */
package org.lanladex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class TvHistoryItemContent(private val items: List<Any?>, private val model: LanladexModel, private val compact: Boolean) :
    @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(receiver: LazyItemScope, index: Int) {
        // An element that is not a TvHistoryItem makes this cast throw ClassCastException.
        TvHistoryRow(model = model, item = items[index] as TvHistoryItem, compact = compact)
    }
}
