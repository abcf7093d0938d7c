/*
 * Drives pairing a phone with a TV: it fetches a display code that expires, submits a six-digit
 * code, and waits for the new pair to become selected. Each network step records accounts.device
 * first and drops the response if the device changed during the call. Busy flags block overlapping
 * requests and are reset in finally. The expiry and selection jobs are cancelled before being
 * replaced, so at most one of each runs.
 */
package org.lanladex.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class LanladexModel(application: Application) : AndroidViewModel(application) {
    internal val accounts = Accounts(application, this)
    internal var pairSelectionId: String? = null
    private var pairSelectionJob: Job? = null
    private var pairingCodeExpiry: Job? = null

    fun code(): Job = work {
        if (pairingCodeBusy) return@work
        val device = accounts.device ?: return@work
        pairingCodeBusy = true
        try {
            val response = accounts.call("/v1/remote/code", "POST") as JSONObject
            // Ignore a code that was issued while a different device was active.
            if (accounts.device != device) return@work
            // The old timer must stop first, or it would blank the new code early.
            pairingCodeExpiry?.cancel()
            pairingCode = response.getString("code")
            pairingCodeExpiry = viewModelScope.launch {
                // Drop the code once its lifetime has run out.
                delay(response.optLong("expiresIn") * 1000L)
                pairingCode = ""
            }
        } finally { pairingCodeBusy = false }
    }

    fun showPairingDialog(open: Boolean) {
        // Clearing on both open and close means a reopened dialog never shows an old error.
        pairingError = null
        pairingDialogOpen = open
    }

    internal fun cancelPairSelection() {
        pairSelectionId = null
        pairSelectionJob?.cancel()
        pairSelectionJob = null
    }

    private fun selectAfterPairing(id: String, device: String) {
        cancelPairSelection()
        pairSelectionId = id
        pairSelectionJob = viewModelScope.launch {
            // Keep the pending selection for at most two minutes.
            withTimeoutOrNull(120000L) {
                while (accounts.device == device && selectedPairId != id) delay(1000L)
            }
            pairSelectionId = null
            pairSelectionJob = null
        }
    }

    fun pair(code: String): Job = work {
        // Only exactly six ASCII digits pass, so "12345" and "12345a" are ignored.
        if (submittingPair || code.length != 6 || code.any { it !in '0'..'9' }) return@work
        val currentDevice = accounts.device ?: return@work
        submittingPair = true
        pairingError = null
        try {
            val response = accounts.call("/v1/remote/pairs", "POST", JSONObject().put("code", code)) as JSONObject
            if (currentDevice != accounts.device) return@work
            showPairingDialog(false)
            selectAfterPairing(response.getString("id"), currentDevice)
        } catch (exception: IOException) {
            // Errors are shown only while the dialog is open and the account is connected.
            if (!pairingDialogOpen || !accounts.connected) throw exception
            // A plain IOException has a null status and gets the generic message.
            val status = (exception as? ApiFailure)?.status
            pairingError = when (status) {
                404 -> "Код не найден. Получите новый код на телевизоре."
                409 -> "Телевизор уже сопряжён. Удалите прежнюю пару на телевизоре, чтобы подключить другой телефон."
                429 -> "Слишком много попыток. Попробуйте через две минуты."
                else -> "Не удалось подключиться. Проверьте соединение и повторите."
            }
        } finally { submittingPair = false }
    }

    fun pairAction(id: String, revoke: Boolean): Job = work {
        // Revoking the pair that is waiting for selection stops that wait.
        if (revoke && pairSelectionId == id) cancelPairSelection()
    }

    fun play(media: Media) {
        selectedPairId
        versions(media)
    }
}
