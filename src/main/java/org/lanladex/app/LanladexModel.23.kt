/*
 * Drives sign-in by password, by Google redirect or from a stored session, with every successful
 * path ending in activateSession. activateSession loads the saved playback pair, refreshes the
 * account, attaches rutracker off the main thread, marks the user logged in and opens the home
 * screen. authBusy is set before each attempt and cleared in finally, so a second attempt returns
 * at once while one runs.
 */
package org.lanladex.app

import android.app.Application
import android.content.SharedPreferences
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LanladexModel(application: Application) : AndroidViewModel(application) {
    internal val accounts: Accounts
    internal val rutracker: Rutracker
    internal val prefs: SharedPreferences

    fun login(name: String, password: String) = work {
        if (authBusy) return@work
        authBusy = true
        try {
            accounts.login(name.trim(), password)
            activateSession()
        } finally {
            authBusy = false
        }
    }

    suspend fun googleSignInUrl(): Uri = accounts.googleUrl()

    fun startGoogleSignIn(url: Uri, openBrowser: (Uri) -> Unit) = work {
        if (loggedIn || authBusy) return@work
        authBusy = true
        note = ""
        try {
            openBrowser(accounts.googleStart(url))
        } finally {
            authBusy = false
        }
    }

    fun completeGoogleSignIn(code: String) = work {
        if (loggedIn || authBusy) return@work
        authBusy = true
        note = ""
        try {
            accounts.loginGoogle(code)
            activateSession()
        } catch (failure: ApiFailure) {
            // 410 means the Google sign-in request has expired
            if (failure.status != 410) throw failure
            note = "Вход через Google устарел. Начните заново."
        } finally {
            authBusy = false
        }
    }

    fun restoreSession() = work {
        if (!accounts.connected || authBusy || loggedIn) return@work
        authBusy = true
        try {
            activateSession()
            // refreshAccount runs again as separate work, after activateSession has already called
            // it once.
            work { refreshAccount() }
        } finally {
            authBusy = false
        }
    }

    private suspend fun activateSession() {
        // The key is "playbackPair." plus the device, and with no device selectedPairId becomes
        // null.
        selectedPairId = accounts.device?.let { prefs.getString("playbackPair.$it", null) }
        refreshAccount()
        val accountId = accounts.accountId
        // rutracker attaches with the account id read after refreshAccount.
        withContext(Dispatchers.IO) { rutracker.attach(accountId) }
        rutrackerConnected = rutracker.active
        loggedIn = true
        go(Screen.HOME)
        reconnectSocket()
        work { refreshSourcePolicy() }
    }

    fun logout() = work {
        // Local state is cleared only after accounts.logout returns without throwing.
        accounts.logout()
        clearAccount()
    }

}
