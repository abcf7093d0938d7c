/*
 * Maps a lazy-list index to the content type of the audio option there.
 */
package org.lanladex.app

private class AudioContentType(
    private val contentType: (AudioOption) -> Any?,
    private val items: List<AudioOption>
) : (Int) -> Any? {
    override fun invoke(
        index: Int
    ): Any? =
        contentType(
            items[index]
        )
}
