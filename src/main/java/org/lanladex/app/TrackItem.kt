/*
 * Draws one track row. The pair at the index gives a track group and a track index. The group
 * names that track for the given track type, and the row is marked when that track is selected.
 * Clicks run a PanelTrackAction.
 */
package org.lanladex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.media3.common.Tracks

private class TrackItem(
    private val items: List<Pair<Tracks.Group?, Int>>,
    private val type: Int,
    private val model: LanladexModel,
    private val close: () -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item =
            items[index]
        // The list type allows a null group, but every shown item must carry one, since a null
        // first throws NullPointerException here.
        val group =
            item.first!!
        val track =
            item.second
        val name =
            group.trackName(
                track,
                type
            )
        val selected =
            group.isTrackSelected(
                track
            )
        Action(
            label = name,
            selected = selected,
            onClick =
                remember(model, type, group, track, close) {
                    // Built again only when model, type, group, track or close changes.
                    PanelTrackAction(
                        model = model,
                        type = type,
                        group = group,
                        index = track,
                        close = close
                    )
                }
        )
    }
}
