/*
 * Callback that selects its fixed device id as the model's playback device.
 */
package org.lanladex.app

internal class SelectDeviceAction(
    private val model: LanladexModel,
    private val id: String,
) : () -> Unit {
    override fun invoke() = model.selectPlaybackDevice(id)
}
