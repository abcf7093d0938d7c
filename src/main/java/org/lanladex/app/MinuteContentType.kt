/*
 * Turns a lazy-list index into the content type of that minute value.
 */
package org.lanladex.app

private class MinuteContentType(
    private val contentType: (Int) -> Any?,
    private val items: List<Int>
) : (Int) -> Any? {
    override fun invoke(
        index: Int
    ): Any? =
        contentType(
            items[index]
        )
}
