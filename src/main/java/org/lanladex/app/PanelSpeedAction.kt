/*
 * Click action that sets the model's player to the given playback speed, then calls close.
 */
package org.lanladex.app

internal class PanelSpeedAction(
	private val model: LanladexModel,
	private val speed: Float,
	private val close: () -> Unit,
) : () -> Unit {
	override fun invoke() {
		model.player.setPlaybackSpeed(speed)
		close()
	}
}
