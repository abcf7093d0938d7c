/*
 * Click action that starts the given episode in the model's player, then calls close.
 */
package org.lanladex.app

internal class PanelEpisodeAction(
	private val model: LanladexModel,
	private val episode: Media,
	private val close: () -> Unit,
) : () -> Unit {
	override fun invoke() {
		model.playEpisodeInPlayer(episode)
		close()
	}
}
