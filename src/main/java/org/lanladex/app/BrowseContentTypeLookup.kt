/*
 * Turns an index into a content type by applying contentType to items[index].
 */
package org.lanladex.app

internal class BrowseContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
