/*
 * Adapts a per-item key function to an index by calling key on items[index].
 */
package org.lanladex.app

private class TvWatchingGridKey(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
