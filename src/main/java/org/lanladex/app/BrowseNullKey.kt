/*
 * Maps every item to null and ignores its argument.
 */
package org.lanladex.app

internal object BrowseNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
