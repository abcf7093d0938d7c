/*
 * Returns null for every item, whatever the argument.
 */
package org.lanladex.app

internal object BrowseFilterNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
