/*
 * A key function that ignores its item and always returns null.
 */
package org.lanladex.app

private object TvHistoryNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
