/*
 * Combines a per-item content-type function with a fixed list; indexes outside the list throw.
 */
package org.lanladex.app

// Maps a list index to the content type of the item at that index.
private class DeviceTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
