/*
 * Wraps model.refreshPairScreen as a no-argument callback object holding only the model.
 */
package org.lanladex.app

private class RefreshPairScreenRef(
    private val model: LanladexModel,
) : () -> Unit {
    override fun invoke() = model.refreshPairScreen()
}
