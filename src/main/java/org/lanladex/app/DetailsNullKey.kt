/*
 * Yields null for any item and ignores the argument given.
 */
package org.lanladex.app

internal object DetailsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
