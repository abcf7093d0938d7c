/*
 * Callback that sets forgetId to its device id; nothing is removed here.
 */
package org.lanladex.app

import androidx.compose.runtime.MutableState

internal class ForgetDeviceAction(
    private val id: String,
    private val forgetId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        forgetId.value = id
    }
}
