/*
 * Looks up items[p1] and passes it through key.
 */
package org.lanladex.app

internal class DetailsKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
