/*
 * Looks up items[index] and passes it through key.
 */
package org.lanladex.app

internal class DetailsKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
