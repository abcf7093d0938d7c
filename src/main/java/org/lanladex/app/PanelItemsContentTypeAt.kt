/*
 * Index-based content type lookup that applies contentType to items[index].
 */
package org.lanladex.app

private class PanelItemsContentTypeAt(
	private val contentType: (Any?) -> Any?,
	private val items: List<Any?>,
) : (Int) -> Any? {
	override fun invoke(
		index: Int,
	) = contentType(items[index])
}
