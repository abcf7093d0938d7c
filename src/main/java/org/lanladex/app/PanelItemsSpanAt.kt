/*
 * Adapts a per-item grid span function to the per-index form that lazy grids call, passing the
 * span scope through and applying span to items[index]; an out-of-range index throws.
 */
package org.lanladex.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class PanelItemsSpanAt(
	private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
	private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
	override fun invoke(
		scope: LazyGridItemSpanScope,
		index: Int,
	) = span(scope, items[index])
}
