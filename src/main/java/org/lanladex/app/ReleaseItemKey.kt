/*
 * Maps a lazy-list index to the key of the release at that position.
 */
package org.lanladex.app

private class ReleaseItemKey(
    private val key: (Release) -> Any,
    private val items: List<Release>
) : (Int) -> Any {
    override fun invoke(
        index: Int
    ): Any =
        key(
            items[index]
        )
}
