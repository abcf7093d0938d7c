/*
 * Drives casting and remote control of a paired TV, including requests that arrive from a watch. A
 * watch play request is accepted only after several checks: the caller must still own the session,
 * the pairings are refreshed, and the receiver is selected. It then waits a bounded time for
 * remote playback to confirm. Library reads turn bookmarks and playlists into Media lists. Control
 * commands go through sendRemote, and wake requests are tracked by id so a later timer reports
 * failure only while that same request is still pending.
 */
package org.lanladex.app

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.UUID
import org.json.JSONObject

class LanladexModel(application: Application, private val accounts: Accounts) : AndroidViewModel(application) {
    private var wakeRequest: String? = null
    private var castSync: Job? = null

    internal suspend fun watchPlay(
        media: Media,
        receiver: String,
        owner: Pair<String, String>,
    ): Boolean {
        if (watchOwner() != owner || media.localOnly || pendingRemotePlay != null ||
            media.kind !in setOf("movie", "episode")
        ) return false
        // updatePairs suspends, so the owner check is repeated after it in case the account or
        // profile changed meanwhile.
        updatePairs()
        if (watchOwner() != owner ||
            pairs.none { it.text("id") == receiver && it.optBoolean("confirmed") && it.optBoolean("tv_online") }
        ) return false
        selectPlaybackDevice(receiver)
        // selectPlaybackDevice may leave a different pair selected, so the selection and a free
        // playback slot are confirmed before starting.
        if (selectedPairId != receiver || pendingRemotePlay != null || profile == null) return false
        val completion = CompletableDeferred<Boolean>()
        beginRemotePlay(media, receiver, false, completion)
        // Any outcome other than true within seven seconds, including a timeout, yields false.
        return withTimeoutOrNull(7_000) { completion.await() } == true
    }

    /**
     * Non-null only while logged in with both a device and a profile.
     */
    internal fun watchOwner(): Pair<String, String>? =
        accounts.device?.let { device -> profile?.let { device to it } }?.takeIf { loggedIn }

    internal suspend fun watchPlaylists(): List<JSONObject> {
        val owner = profile ?: return emptyList()
        return array(readLibrary(owner).optJSONArray("playlists"))
    }

    internal suspend fun watchPlaylist(id: String): List<Media> {
        val owner = profile ?: return emptyList()
        val library = readLibrary(owner)
        // The id "favorites" is reserved and reads the bookmarks array instead of a playlist.
        val items = if (id == "favorites") library.optJSONArray("bookmarks")
        else array(library.optJSONArray("playlists")).find { it.text("id") == id }
            ?.let { fullPlaylist(owner, it).optJSONArray("items") }
        return array(items).map { Media.parse(it) }
    }

    internal suspend fun watchSeasons(show: Media): List<Int> =
        show.mediaId?.let {
            val result = accounts.call("/v1/media/$it/series") as JSONObject
            val seasons = result.optJSONArray("seasons")
            (0 until (seasons?.length() ?: 0)).map { index -> seasons!!.getInt(index) }.ifEmpty { listOf(1) }
        } ?: listOf(1)

    internal suspend fun watchEpisodes(show: Media, season: Int): List<Media> {
        // A numeric suffix, as in "show:42", loads the season remotely with 42; otherwise episodes
        // come from play history, sorted by number.
        show.id.substringAfterLast(':').toIntOrNull()?.let { return loadSeason(show, it, season) }
        return historyRows.map(History::media)
            .filter { it.belongsToSeries(show) && it.season == season }
            .sortedBy { it.number }
    }

    internal fun watchControl(receiver: String, itemId: String, action: String): Boolean {
        val remote = remotePlayback ?: return false
        if (remote.itemId != itemId || !canControlCastFromSystem(receiver)) return false
        if (action == "pause" || action == "resume") return sendRemote(action)
        val duration = remote.duration ?: return false
        // Skips ten seconds back or forward from the estimated current position.
        val elapsed = if (remote.playing == true) SystemClock.elapsedRealtime() - remote.updatedAt else 0L
        // Example: at position 30_000, still playing, 2_500 ms after updatedAt, "forward" gives
        // 42_500, clamped to the duration.
        val target = (remote.position + elapsed + if (action == "back") -10_000 else 10_000)
            .coerceIn(0, duration)
        return sendRemote("seek", positionMs = target)
    }

    fun remote(type: String) {
        if (type == "wake") {
            if (!tvControls) return
            val requestId = UUID.randomUUID().toString()
            if (!sendRemote(type, requestId)) { remoteFeedback = "Телевизор не подключён."; return }
            // The id is recorded only after a successful send, so the timer below reports failure
            // only for a wake that was actually sent.
            wakeRequest = requestId
            remoteFeedback = "Отправляем команду…"
            viewModelScope.launch {
                delay(5_000)
                if (wakeRequest == requestId) {
                    wakeRequest = null
                    remoteFeedback = "Телевизор не подтвердил пробуждение."
                }
            }
        } else if (!sendRemote(type)) {
            remoteFeedback = "Телевизор не подключён."
        }
    }

    fun probeTv() {
        if (tvControls) sendRemote("probe")
    }

    fun openCastControls() {
        syncCastPlayback()
        remoteControlsOpen = true
    }

    /**
     * Cancels any running sync job and clears the syncing flag, and does nothing harmful when no
     * job exists.
     */
    private fun finishCastSync() {
        castSync?.cancel()
        castSync = null
        syncingCastPlayback = false
    }

    fun seekRemote(position: Long) {
        val remote = remotePlayback ?: return
        // Without a known duration nothing is sent.
        val target = position.coerceIn(0, remote.duration ?: return)
        if (sendRemote("seek", positionMs = target)) {
            // Resetting updatedAt makes watchControl's elapsed estimate start from the new target.
            remotePlayback = remote.copy(position = target, updatedAt = SystemClock.elapsedRealtime())
        } else remoteFeedback = "Телевизор не подключён."
    }

}
