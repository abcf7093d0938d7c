/*
 * Callback that clears the playback device by passing null to selectPlaybackDevice.
 */
package org.lanladex.app

internal class ClearDeviceAction(
    private val model: LanladexModel,
) : () -> Unit {
    override fun invoke() = model.selectPlaybackDevice(null)
}
