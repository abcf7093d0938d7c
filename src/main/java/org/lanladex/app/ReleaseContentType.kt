/*
 * Maps a lazy-list index to the content type of the release at that position.
 */
package org.lanladex.app

private class ReleaseContentType(
    private val contentType: (Release) -> Any?,
    private val items: List<Release>
) : (Int) -> Any? {
    override fun invoke(
        index: Int
    ): Any? =
        contentType(
            items[index]
        )
}
