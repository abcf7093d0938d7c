/*
 * Maps a lazy-list index to the content type of the track-group and track-index pair at that
 * position.
 */
package org.lanladex.app

import androidx.media3.common.Tracks

private class TrackContentType(
    private val contentType: (Pair<Tracks.Group, Int>) -> Any?,
    private val items: List<Pair<Tracks.Group, Int>>
) : (Int) -> Any? {
    override fun invoke(
        index: Int
    ): Any? =
        contentType(
            items[index]
        )
}
