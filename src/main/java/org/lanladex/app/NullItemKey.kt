/*
 * Key selector that returns null for every item, whatever it is.
 */
package org.lanladex.app

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
