/*
 * Combines a per-item key function with a fixed list; an index out of range throws.
 */
package org.lanladex.app

// Maps a list index to the key of the item at that index.
private class DeviceKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
