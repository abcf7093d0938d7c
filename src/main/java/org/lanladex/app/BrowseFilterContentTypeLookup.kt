/*
 * Applies contentType to the item at the given index; an out-of-range index throws.
 */
package org.lanladex.app

internal class BrowseFilterContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
