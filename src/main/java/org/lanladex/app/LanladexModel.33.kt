/*
 * Drives a paired TV as a remote control: it steps playback back one episode and changes the TV
 * volume by sending JSON commands over the shared socket. Volume changes are debounced in a single
 * job, and an (id, level) request token marks the latest change so that only that change clears
 * the token and triggers a fresh probe. Commands go out only while connected to the remote and
 * while the TV is not known to be offline.
 */
package org.lanladex.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.WebSocket
import org.json.JSONObject
import java.io.IOException
import java.util.UUID

class LanladexModel(application: Application) : AndroidViewModel(application) {
    internal var socket: WebSocket? = null
    private var volumeJob: Job? = null
    internal val accounts: Accounts

    /**
     * Pair, profile and item are captured before the network call so that a stale result can be
     * discarded afterwards.
     */
    fun previousRemoteEpisode() = viewModelScope.launch {
        val playback = remotePlayback ?: return@launch
        val current = playback.media ?: return@launch
        val season = current.season ?: return@launch
        val episode = current.episode ?: return@launch
        val pairId = selectedPairId ?: return@launch
        val owner = profile ?: return@launch
        val seriesId = current.seriesMediaId ?: return@launch
        val previous = try {
            val data = accounts.call("/v1/media/$seriesId/series") as JSONObject
            val series = Media.parse(data)
            // Takes the integer after the last colon of the series id, so "x:42" gives 42, and a
            // non-numeric tail ends the call.
            val seriesId = series.id.substringAfterLast(':').toIntOrNull() ?: return@launch
            // Picks the highest episode below the current one, so at episode 3 of 1..5 it chooses
            // 2.
            loadSeason(series, seriesId, season)
                .filter { (it.episode ?: 0) < episode }
                .maxByOrNull { it.episode ?: 0 }
                // Otherwise take the last episode of the nearest earlier season.
                ?: data.optJSONArray("seasons")
                    ?.let { seasons -> (0 until seasons.length()).map { seasons.optInt(it) } }
                    .orEmpty()
                    .filter { it in 1 until season }
                    .maxOrNull()
                    ?.let { earlierSeason ->
                        loadSeason(series, seriesId, earlierSeason).maxByOrNull { it.episode ?: 0 }
                    }
        } catch (_: IOException) {
            // A network failure is treated like having no previous episode, so the user gets the
            // unavailable message.
            null
        }
        // Drops the result if the pair, the profile or the playing item changed while loading.
        if (selectedPairId != pairId || profile != owner || remotePlayback?.itemId != playback.itemId) return@launch
        if (previous == null) setRemoteFeedback("Предыдущая серия недоступна.") else play(previous)
    }

    fun adjustRemoteVolume(direction: Int) {
        val audio = remoteAudio ?: return probeTv()
        // Starting from the displayed volume lets repeated presses add up, so with the player at
        // 20 a direction of -1 gives 15.
        val step = if (audio.player) 5 else 1
        setRemoteVolume((displayedTvVolume ?: audio.level) + direction * step)
    }

    fun setRemoteVolume(value: Int) {
        val audio = remoteAudio ?: return
        if (!tvControls) return
        val next = value.coerceIn(audio.min, audio.max)
        if (displayedTvVolume == next) return
        val request = UUID.randomUUID().toString() to next
        volumeRequest = request
        volumeJob?.cancel()
        // Debounces the change, then re-reads the TV state once this request is still the latest.
        volumeJob = viewModelScope.launch {
            delay(100)
            if (sendRemote("set_volume", commandId = request.first, level = request.second)) delay(3_000)
            // A newer request replaces the token, so only the latest request clears it and probes.
            if (volumeRequest == request) {
                volumeRequest = null
                probeTv()
            }
        }
    }
    private fun sendRemote(type: String, commandId: String = UUID.randomUUID().toString(), level: Int? = null, position: Long? = null): Boolean {
        // A null tvOnline still allows sending; only an explicit false blocks it.
        if (!connectedToRemote || tvOnline == false) return false
        val pair = playbackPair?.getString("id") ?: return false
        val message = JSONObject()
            .put("type", type)
            .put("pair_id", pair)
            .put("command_id", commandId)
        level?.let { message.put("level", it) }
        position?.let { message.put("position_ms", it) }
        // Returns false when there is no socket or the send is rejected.
        return socket?.send(message.toString()) == true
    }
}
