/*
 * Suspending identity function that returns the Boolean it receives, unchanged.
 */
package org.lanladex.app

private class ModalPanelVisibility :
	suspend (Boolean) -> Boolean {
	override suspend fun invoke(
		value: Boolean,
	) = value
}
