/*
 * Looks up items[p1] and passes it through contentType to get its type.
 */
package org.lanladex.app

internal class DetailsContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
