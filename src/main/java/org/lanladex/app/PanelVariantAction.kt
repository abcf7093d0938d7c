/*
 * Click action that calls close first and only then switches the model to the chosen release.
 */
package org.lanladex.app

internal class PanelVariantAction(
	private val close: () -> Unit,
	private val model: LanladexModel,
	private val release: Release,
) : () -> Unit {
	override fun invoke() {
		close()
		model.switchVariant(release)
	}
}
