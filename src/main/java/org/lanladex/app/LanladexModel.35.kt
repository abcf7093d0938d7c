/*
 * Dispatches remote-control JSON messages by their "type" field into playback actions on one
 * shared ExoPlayer, profile switching, TV wake and volume changes, and completion of a pending
 * remote play request. TV control commands reply with a state message that carries the sender's
 * pair and command ids, and volume changes also send an unaddressed state. The work launcher runs
 * suspend actions in viewModelScope and shows failures as toasts, and logFailure writes a one-line
 * warning. onCleared detaches the socket, releases the player and torrent cache, closes history,
 * then calls the superclass.
 */
package org.lanladex.app

import android.app.Application
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

// This file holds one excerpt of LanladexModel: handling of incoming remote-control messages,
// TV volume control, failure logging and the launcher for background work.
// Members used here, declared elsewhere in the class:
// fun getScreen(): Screen
// fun getProfiles(): List<JSONObject>
// fun getProfile(): String
// private fun getPendingRemotePlay(): Pair<String, CompletableDeferred<Boolean>>
// fun title(media: Media, media1: Media? = null)
// fun versions(requested: Media)
// fun closePlayback(z: Boolean = false)
// fun seek(target: Long)
// fun continueSeries(media: Media, media1: Media? = null): Job
// fun nextEpisode(i: Int = 0)
// fun chooseProfile(id: String)
// private fun sendState(s: String? = null, replyTo: String? = null, wake: Boolean? = null)
// private fun detachSocket()
class LanladexModel(application: Application) : AndroidViewModel(application) {
    private val player: ExoPlayer = ExoPlayer.Builder(application).build()
    val history = HistoryStore(application)
    val torrentCache = TorrentResumeCache(application)
    var active: PlaySelection? = null
    private var tvDevice: TvDeviceControls? = null
    /**
     * Starts at -1 and is passed to volume() whenever a set_volume capability is computed.
     */
    private var tvPlayerVolume = -1
    /**
     * Must be assigned before a set_volume reaches a player-level capability, or the write throws
     * UninitializedPropertyAccessException.
     */
    lateinit var prefs: SharedPreferences

    fun receive(message: JSONObject) {
        when (message.optString("type")) {
            "state" -> Unit
            "play" -> {
                tvDevice?.exitScreensaver()
                // Any running playback is closed before the new item is resolved.
                if (screen == Screen.PLAYER) closePlayback()
                val itemId = message.getString("item_id")
                // A requested profile is applied only if it exists in profiles and differs from
                // the current one; unknown ids are ignored.
                message.text("profile_id")?.let { requestedProfile ->
                    if (profiles.any { it.text("id") == requestedProfile } && requestedProfile != profile) {
                        chooseProfile(requestedProfile)
                    }
                }
                val title = message.getString("title")
                val media = message.text("media_id")
                // Kind comes from the item id: "episode:7" or "a:episode:7" gives episode,
                // "a:tv:3" gives tv, anything else gives movie.
                val kind = if (itemId.startsWith("episode:") || ":episode:" in itemId) "episode"
                    else if (":tv:" in itemId) "tv" else "movie"
                val selected = Media(
                    id = itemId,
                    title = title,
                    kind = kind,
                    tmdbId = media,
                )
                title(selected)
                // Series go through continueSeries; episodes and movies go straight to versions.
                if (selected.kind == "tv") continueSeries(selected) else versions(selected)
            }
            "pause", "resume" -> {
                // Captured so a pause or resume that changes nothing can still answer with the
                // current state.
                val wasPlaying = player.playWhenReady
                if (message.getString("type") == "pause") player.pause()
                else {
                    tvDevice?.exitScreensaver()
                    // Resume plays only when a selection is active; otherwise it just leaves the
                    // screensaver.
                    if (active != null) player.play()
                }
                // Nothing changed, so report the current state back explicitly.
                if (wasPlaying == player.playWhenReady) sendState()
            }
            "seek" -> seek(message.getLong("position_ms"))
            "next" -> nextEpisode()
            "stop" -> if (active != null) closePlayback()
            "set_volume", "wake", "probe" -> tvDevice?.let {
                receiveTvControl(message, it)
            }
            "ack" -> {
                val accepted = message
                val currentCommand = pendingRemotePlay
                // Acks for any other command id, or with no pending command, are dropped; a
                // missing "accepted" completes with false.
                if (currentCommand != null && accepted.text("command_id") == currentCommand.first) {
                    currentCommand.second.complete(accepted.optBoolean("accepted"))
                }
            }
        }
    }

    private fun receiveTvControl(
        message: JSONObject,
        tvDevice: TvDeviceControls,
    ) {
        // Only "wake" yields a result, which is forwarded as the wake flag of the reply.
        val wakeResult = when (message.getString("type")) {
            "wake" -> tvDevice.exitScreensaver()
            "set_volume" -> {
                val capability = tvDevice.volume(tvPlayerVolume)
                if (capability != null) {
                    // The level is clamped to the device range, so 150 with a max of 100 becomes
                    // 100.
                    val level = message.getInt("level").coerceIn(capability.min, capability.max)
                    if (capability.player) {
                        tvPlayerVolume = level
                        // ExoPlayer volume is a 0 to 1 scale, so level 40 becomes 0.4f.
                        player.volume = level / 100f
                        prefs.edit { putInt("tv_player_volume", level) }
                    } else tvDevice.setSystemVolume(level, capability)
                }
                null
            }
            else -> null
        }
        // Missing pair_id or command_id makes getString throw JSONException before any reply is
        // sent.
        sendState(message.getString("pair_id"), message.getString("command_id"), wakeResult)
        // After the addressed reply, volume changes send one more state with no reply target.
        if (message.optString("type") == "set_volume") sendState()
    }

    private fun work(action: suspend () -> Unit) =
        viewModelScope.launch {
            // runCatching also catches CancellationException, so it is filtered out below and
            // cancelled jobs show no toast.
            runCatching { action() }
                .onFailure { failure ->
                    if (failure !is CancellationException) {
                        toast("${failure.message ?: failure::class.simpleName}")
                    }
                }
        }

    fun logFailure(operation: String, failure: Exception) {
        val status = (failure as? ApiFailure)?.status
        // The first stack frame from the app package locates the failure; with none, the log shows
        // null:null.
        val source = failure.stackTrace
            .firstOrNull { it.className.startsWith("org.lanladex.app.") }
        Log.w(
            "LanladexOperation",
            "operation=$operation status=$status type=${failure::class.java.simpleName} " +
                "source=${source?.methodName}:${source?.lineNumber}",
        )
    }

    override fun onCleared() {
        detachSocket()
        player.release()
        torrentCache.release()
        history.close()
        super.onCleared()
    }

    fun syncCastPlayback() {}

    data class VariantResult(val releases: List<Release>, val status: String)
}
