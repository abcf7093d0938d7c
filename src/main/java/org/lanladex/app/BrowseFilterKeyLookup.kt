/*
 * Applies key to the item at index p1 and throws when p1 is out of range.
 */
package org.lanladex.app

internal class BrowseFilterKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
