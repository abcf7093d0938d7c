/*
 * Maps a lazy-list index to the key of the audio option there.
 */
package org.lanladex.app

private class AudioItemKey(
    private val key: (AudioOption) -> Any,
    private val items: List<AudioOption>
) : (Int) -> Any {
    override fun invoke(
        index: Int
    ): Any =
        key(
            items[index]
        )
}
