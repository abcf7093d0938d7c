/*
 * Returns null for every item, whatever the argument.
 */
package org.lanladex.app

internal object BrowseFilterNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
