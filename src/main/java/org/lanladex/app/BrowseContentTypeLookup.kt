/*
 * Turns an index into a content type by applying contentType to items[p1].
 */
package org.lanladex.app

internal class BrowseContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
