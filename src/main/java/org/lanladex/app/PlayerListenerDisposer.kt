/*
 * Disposal result that removes the tracks listener from the model's player when the effect leaves
 * composition.
 */
package org.lanladex.app

import androidx.compose.runtime.DisposableEffectResult

private class PlayerListenerDisposer(
	private val model: LanladexModel,
	private val listener: TracksListener,
) : DisposableEffectResult {
	override fun dispose() {
		model.player.removeListener(listener)
	}
}
