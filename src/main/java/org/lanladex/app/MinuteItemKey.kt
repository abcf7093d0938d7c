/*
 * Turns a lazy-list index into the key of the minute there.
 */
package org.lanladex.app

private class MinuteItemKey(
    private val key: (Int) -> Any,
    private val items: List<Int>
) : (Int) -> Any {
    override fun invoke(
        index: Int
    ): Any =
        key(
            items[index]
        )
}
