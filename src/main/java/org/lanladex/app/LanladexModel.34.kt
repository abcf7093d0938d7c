/*
 * Handles the remote-control side of playback: it clears remote state, works out which media a
 * remote item refers to, adds show artwork to episodes, and reports local player state over a
 * websocket. loadRemoteMedia keys its background job by profile and item. It cancels any earlier
 * job and writes a result back only while the profile, pair and item still match. Every socket
 * detach increments socketGeneration, and each callback passes on the generation captured when its
 * socket was opened, so callbacks from older sockets can be told apart. sendState reads the player
 * and TV volume at the moment it sends.
 */
package org.lanladex.app

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.WebSocket
import org.json.JSONObject
import java.io.IOException
import java.util.UUID

// Remote playback: resetting the remote controls, matching and enriching remote media, refreshing
// episode details in the background, and sending state and reconnecting the socket.
// Members used here that are declared elsewhere in the class:
//   val catalog: List<Media>
//   val details: Media?
//   val profile: String?
//   val loggedIn: Boolean
//   val pairs: List<JSONObject>
//   var remotePlayback: RemotePlayback?
//   val selectedPairId: String?
//   var remoteAudio: TvVolume?
//   var volumeRequest: Pair<String, Int>?
//   var remoteFeedback: String
//   var connectedToRemote: Boolean
//   fun refreshPairs()
//   fun reconnectSocketMessage(model: LanladexModel, l: Long, message: JSONObject)
//   fun reconnectSocketStatus(model: LanladexModel, l: Long, connected: Boolean)
//   fun reconnectSocketClosed(model: LanladexModel, l: Long)
class LanladexModel(app: Application) : AndroidViewModel(app) {
    private val player: ExoPlayer
    internal val rutracker: Rutracker
    internal val accounts: Accounts
    private val tvDevice: TvDeviceControls?
/* PLAYBACK */
private var tvPlayerVolume = 255
private var volumeJob: Job? = null
private var remoteMediaKey: Pair<String,String>? = null
private var remoteMediaJob: Job? = null
private var remoteOpeningUntil = 0L
private var wakeRequest: String? = null
internal var active: PlaySelection? = null

/**
 * Clearing remoteMediaKey means a later loadRemoteMedia call for the same profile and item is not
 * skipped by its key check.
 */
internal fun resetRemoteControls() {
    volumeJob?.cancel()
    remoteMediaJob?.cancel()
    remoteMediaKey = null
    remoteOpeningUntil = 0
    volumeRequest = null
    remoteAudio = null
    remoteFeedback = ""
    wakeRequest = null
}
/**
 * Matches on id, on mediaId, or on "episode:" followed by mediaId. When mediaId is null, only id
 * can match.
 */
private fun Media.matchesRemoteItem(item: String) = id == item || mediaId == item || mediaId?.let { item == "episode:$it" } == true
private fun remoteMediaArtwork(media: Media): Media {
    if (media.kind != "episode") return media
    // details is searched before catalog. If the show has no poster or backdrop, the episode keeps
    // its own.
    val show = (sequenceOf(details) + catalog.asSequence()).filterNotNull()
        .firstOrNull { it.kind == "tv" && media.belongsToSeries(it) } ?: return media
    return media.copy(title = show.title, poster = show.poster ?: media.poster, backdrop = show.backdrop ?: media.backdrop)
}
private suspend fun remoteEpisode(item: String, known: Media?): Media? {
    val id = known?.mediaId ?: item.removePrefix("episode:")
    // Parsing and reprinting as a UUID rejects ids that are not UUIDs, so this returns null before
    // any network call.
    val series = runCatching { UUID.fromString(id).toString() }.getOrNull() ?: return null
    // Only IOException gives null. A reply that is not a JSONObject throws ClassCastException,
    // which is not caught here.
    val show = try { accounts.call("/v1/media/$series/series") as JSONObject } catch (e: IOException) { return null }
    val episode = show.optJSONObject("selected_episode") ?: return null
    val season = episode.number("season")?.toInt() ?: return null
    val number = episode.number("episode")?.toInt() ?: return null
    val parsed = Media.parse(show)
    // A known media keeps its own poster and backdrop. Otherwise a new Media is built with the raw
    // item as its id.
    return (known ?: Media(item, parsed.title, seriesId = series)).copy(
        kind = "episode", season = season, episode = number, seriesId = series, mediaId = parsed.mediaId,
        title = parsed.title, original = parsed.original, poster = known?.poster ?: parsed.poster,
        backdrop = known?.backdrop ?: parsed.backdrop)
}
private fun loadRemoteMedia(item: String?) {
    val profileID = profile
    val key = if (profileID != null && item != null) profileID to item else null
    // The same profile and item leave the existing job alone. A null profile or item still cancels
    // the job and clears the key.
    if (key == remoteMediaKey) return
    remoteMediaJob?.cancel()
    remoteMediaKey = key
    if (key == null) return
    val playback = remotePlayback
    if (playback?.needsDetails != true) return
    val (keyProfileID, itemID) = key
    val pairID = selectedPairId ?: return
    remoteMediaJob = viewModelScope.launch {
        var media = remotePlayback?.media
        // Makes up to three attempts, waiting 0, 1000 and 8000 ms before each one, so the fetches
        // start about 0, 1 and 9 seconds after launch.
        listOf(0L, 1000L, 8000L).forEachIndexed { index, delayMillis ->
            delay(delayMillis)
            val fetched = try {
                accounts.call("/v1/profiles/$keyProfileID/history")
                    .array().asSequence().map(Media::parse).firstOrNull { it.matchesRemoteItem(itemID) }
            } catch (e: IOException) { null }
            // If the current media already has an episode label, it is kept and only missing
            // artwork is filled in from history. Otherwise the history entry replaces it. A failed
            // or unmatched fetch keeps the previous value.
            media = fetched?.let {
                if (media?.episodeLabel != null) media?.copy(poster = media?.poster ?: it.poster,
                    backdrop = media?.backdrop ?: it.backdrop) else it } ?: media
            // The series lookup runs only on the first pass, when no media was found or an episode
            // still lacks a label.
            if (index == 0 && (media == null || media?.kind == "episode" && media?.episodeLabel == null))
                media = remoteEpisode(itemID, media) ?: media
            // Stops if the profile or the selected pair changed during the suspension, so stale
            // results are never applied.
            if (profile != keyProfileID || selectedPairId != pairID) return@launch
            val current = remotePlayback?.takeIf { it.itemId == itemID } ?: return@launch
            media?.let { remotePlayback = current.copy(media = remoteMediaArtwork(it)) }
            // Further retries happen only while the updated playback still needs details.
            if (remotePlayback?.needsDetails != true) return@launch
        }
    }
}

/* SOCKET */
internal var socket: WebSocket? = null
internal var socketRetry: Job? = null
private var lastRemoteState = 0L
internal var socketGeneration = 0L

private fun sendState(pairID: String? = null, replyTo: String? = null, wake: Boolean? = null) {
    // A broadcast (pairID null) is sent only when at least one pair is confirmed.
    if (!connectedToRemote || pairID == null && pairs.none { it.optBoolean("confirmed") }) return
    val ws = socket ?: return
    val item = active?.media?.takeUnless { it.localOnly }
    val state = JSONObject().put("type", "state").put("pair_id", pairID)
        .put("command_id", UUID.randomUUID().toString()).put("item_id", item?.identity)
        .put("playing", item != null && player.isPlaying)
        .put("position_ms", if (item != null) player.currentPosition.coerceAtLeast(0L) else 0L)
        .put("duration_ms", if (item != null) player.duration.coerceAtLeast(0L) else 0L)
        .put("audio", tvDevice?.volume(tvPlayerVolume)?.let(TvVolume::json))
        .put("reply_to", replyTo).put("wake", wake).toString()
    // Only successful broadcasts update lastRemoteState. Replies to a specific pair do not.
    if (ws.send(state) && pairID == null) lastRemoteState = SystemClock.elapsedRealtime()
}
private fun detachSocket() {
    // Incrementing the generation first means callbacks from the socket being cancelled carry an
    // older number.
    socketGeneration++
    socketRetry?.cancel(); socketRetry = null
    connectedToRemote = false
    socket?.cancel(); socket = null
}
internal fun reconnectSocket() {
    detachSocket()
    val generation = socketGeneration
    // The model's identity hash, written in hex, is passed as the socket's second argument.
    socket = accounts.socket(rutracker.active,
        System.identityHashCode(this@LanladexModel).toString(16),
        { reconnectSocketMessage(this@LanladexModel, generation, it) },
        { reconnectSocketStatus(this@LanladexModel, generation, it) },
        { reconnectSocketClosed(this@LanladexModel, generation) })
    if (loggedIn) refreshPairs()
}
}
