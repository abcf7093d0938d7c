/*
 * Key handler that returns true, consuming the event, whenever the visibility's target state is
 * false; while the target is true, key events are passed on.
 */
package org.lanladex.app

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.ui.input.key.KeyEvent

private class ModalPanelKeyHandler(
	private val visibility: MutableTransitionState<Boolean>,
) : (KeyEvent) -> Boolean {
	override fun invoke(
		keyEvent: KeyEvent,
	) = !visibility.targetState
}
