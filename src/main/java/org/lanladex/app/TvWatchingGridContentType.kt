/*
 * Adapts a per-item content-type function to an index by calling it on items[index].
 */
package org.lanladex.app

private class TvWatchingGridContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
