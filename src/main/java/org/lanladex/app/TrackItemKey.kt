/*
 * Maps a lazy-list index to the key of the track-group and track-index pair at that position.
 */
package org.lanladex.app

import androidx.media3.common.Tracks

private class TrackItemKey(
    private val key: (Pair<Tracks.Group, Int>) -> Any,
    private val items: List<Pair<Tracks.Group, Int>>
) : (Int) -> Any {
    override fun invoke(
        index: Int
    ): Any =
        key(
            items[index]
        )
}
