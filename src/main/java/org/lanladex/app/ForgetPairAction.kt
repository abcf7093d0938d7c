/*
 * Sets forgetId to the pair's "id", read at invoke time; getString throws if that key is absent.
 */
package org.lanladex.app

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal class ForgetPairAction(
    private val pair: JSONObject,
    private val forgetId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        forgetId.value = pair.getString("id")
    }
}
