/*
 * Player listener that copies each track change into Compose state, so composables that read
 * tracksState recompose with the player's current track groups.
 */
package org.lanladex.app

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.common.Tracks

import com.google.common.collect.ImmutableList

internal class TracksListener(
	private val tracksState: MutableState<ImmutableList<Tracks.Group>>,
) : Player.Listener {
	override fun onTracksChanged(tracks: Tracks) {
		tracksState.value = tracks.groups
	}
}
