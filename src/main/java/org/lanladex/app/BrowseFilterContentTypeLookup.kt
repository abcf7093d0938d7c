/*
 * Applies contentType to the item at index p1; an out-of-range index throws.
 */
package org.lanladex.app

internal class BrowseFilterContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
