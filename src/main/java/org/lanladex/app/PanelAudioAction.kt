/*
 * Click action that selects the audio option on the model, then calls close.
 */
package org.lanladex.app

internal class PanelAudioAction(
	private val model: LanladexModel,
	private val option: AudioOption,
	private val close: () -> Unit,
) : () -> Unit {
	override fun invoke() {
		model.chooseAudio(option)
		close()
	}
}
