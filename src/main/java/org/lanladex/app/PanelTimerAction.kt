/*
 * Click action that passes value to the model's timer, then calls close.
 */
package org.lanladex.app

internal class PanelTimerAction(
	private val model: LanladexModel,
	private val value: Int,
	private val close: () -> Unit,
) : () -> Unit {
	override fun invoke() {
		model.timer(value)
		close()
	}
}
