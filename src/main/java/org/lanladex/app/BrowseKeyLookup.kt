/*
 * Turns an index into a key by applying key to items[p1].
 */
package org.lanladex.app

internal class BrowseKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
