/*
 * Click action that makes the player use one chosen track of a group for its track type, then
 * calls close.
 */
package org.lanladex.app

import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks

internal class PanelTrackAction(
	private val model: LanladexModel,
	private val type: Int,
	private val group: Tracks.Group,
	private val index: Int,
	private val close: () -> Unit,
) : () -> Unit {
	override fun invoke() {
		// Re-enables the track type in case it was turned off, then replaces any override for that
		// type with the single track at index in group; the rebuilt parameters are assigned back
		// to the player.
		model.player.trackSelectionParameters = model.player.trackSelectionParameters
			.buildUpon()
			.setTrackTypeDisabled(type, false)
			.setOverrideForType(
				TrackSelectionOverride(
					group.mediaTrackGroup,
					index,
				),
			).build()
		close()
	}
}
