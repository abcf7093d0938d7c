/*
 * Pushes playlist edits to the server and re-reads the library, and fetches remote pair lists into
 * shared state. libraryLock and pairsLock make overlapping calls of each kind run one at a time.
 * Each path notes the profile or device first and drops the work once it has changed. Failures
 * other than cancellation are logged.
 */
package org.lanladex.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class LanladexModel(application: Application) : AndroidViewModel(application) {
    /**
     * Holds the latest presence refresh, so a new one starts only after that job has ended.
     */
    private var pairRefresh: Job? = null

    internal val accounts = Accounts(application)

    private val pairsLock = Mutex()

    private val libraryLock = Mutex()

    fun editPlaylist(list: JSONObject, entries: JSONArray) = work {
        // The profile is checked again under the lock, so an edit queued before a profile switch
        // does nothing.
        val id = profile ?: return@work
        // The library is re-read even when the update fails, so the shown playlist stays in sync.
        libraryLock.withLock { if (id == profile) try { updatePlaylist(id, list, entries) } finally { readLibrary(id) } }
    }

    private suspend fun updatePlaylist(id: String, list: JSONObject, entries: JSONArray) {
        val items = JSONArray(array(entries).map { JSONObject().put("id", it.getString("id")).put("title", it.getString("title")) })
        accounts.call("/v1/profiles/$id/playlists/${list.getString("id")}", "PUT", JSONObject().put("name", list.getString("name")).put("revision", list.getLong("revision")).put("items", items))
    }

    var castListError by mutableStateOf(false)
        private set

    fun refreshPairScreen() {
        castListError = false
        viewModelScope.launch {
            // Cancellation is rethrown so the coroutine still stops, and the error flag is raised
            // only while the remote screen is shown.
            try { updatePairs(true) }
            catch (failure: CancellationException) { throw failure }
            catch (failure: Exception) { logFailure("remote_pairs", failure); if (screen == Screen.REMOTE) castListError = true; if (!accounts.connected && loggedIn) clearAccount() }
        }
    }

    fun refreshCastPresence() {
        if (!loggedIn || pairRefresh?.isActive == true) return
        pairRefresh = viewModelScope.launch { try { updatePairs() } catch (failure: CancellationException) { throw failure } catch (failure: Exception) { logFailure("remote_presence", failure) } }
    }

    fun refreshPairs() {
        if (loggedIn) updateRutrackerAvailability()
        if (loggedIn) refreshCastPresence()
    }

    private suspend fun updatePairs(refreshNames: Boolean = false) = pairsLock.withLock {
        val id = accounts.device
        val loaded = accounts.call("/v1/remote/pairs").let(::array)
        // The device may have changed while the request was running; its result is then stale.
        if (accounts.device != id) return@withLock
        val hadTv = tvControls
        // This is read from the previous list before it is replaced, so sendState runs only when
        // no earlier pair was confirmed.
        val roomState = pairs.any { it.optBoolean("confirmed") }
        // Comparing serialized forms leaves pairs untouched when nothing changed, which avoids a
        // needless state write.
        if (pairs.map(JSONObject::toString) != loaded.map(JSONObject::toString)) pairs = loaded
        pairsLoaded = true
        castListError = false
        if (!roomState) sendState()
        if (!canSearchRutracker()) searchReleases = searchReleases.filter { !it.privateSource }
        // Remote controls are reset only when tvControls changes from true to false, and probeTv
        // runs only on the opposite change.
        if (hadTv && !tvControls) resetRemoteControls()
        if (!hadTv && tvControls) probeTv()
        val pairedTvs = loaded.mapTo(HashSet()) { it.getString("tv_id") }
    }
}
