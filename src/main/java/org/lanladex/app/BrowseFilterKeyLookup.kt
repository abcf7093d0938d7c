/*
 * Applies key to the item at the given index and throws when it is out of range.
 */
package org.lanladex.app

internal class BrowseFilterKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
