/*
 * Index-based content type lookup that applies contentType to items[index]; an out-of-range index
 * throws.
 */
package org.lanladex.app

private class PanelSecondItemsContentTypeAt(
	private val contentType: (Any?) -> Any?,
	private val items: List<Any?>,
) : (Int) -> Any? {
	override fun invoke(
		index: Int,
	) = contentType(items[index])
}
