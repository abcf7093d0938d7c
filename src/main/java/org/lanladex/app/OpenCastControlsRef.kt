/*
 * Wraps model.openCastControls as a no-argument callback that captures only the model.
 */
package org.lanladex.app

internal class OpenCastControlsRef(
    private val model: LanladexModel,
) : () -> Unit {
    override fun invoke() = model.openCastControls()
}
