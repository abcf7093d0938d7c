/*
 * Adapts an item-based key function to an index-based one by applying key to items[index].
 */
package org.lanladex.app

private class PanelSecondItemsKeyAt(
	private val key: (Any?) -> Any,
	private val items: List<Any?>,
) : (Int) -> Any {
	override fun invoke(
		index: Int,
	) = key(items[index])
}
