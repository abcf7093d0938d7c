/*
 * Holds the item list and key function; lookup reads items[index], so bad indices throw.
 */
package org.lanladex.app

// Maps a list index to the key of the item at that index.
private class PairedKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
