/*
 * Looks up items[index] and passes it through contentType to get its type.
 */
package org.lanladex.app

internal class DetailsContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
