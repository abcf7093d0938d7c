/*
 * Looks up items[index] and passes it to contentType; an out-of-range index throws
 * IndexOutOfBoundsException.
 */
package org.lanladex.app

// Maps a list index to the content type of the item at that index.
private class PairedTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
