/*
 * Keeps a view model's Compose-observable state for accounts, pairing, remote playback, volume and
 * local playback, with public reads and mostly private writes so only this class changes it.
 * Getters such as the playback pair, TV online state and cast target are recomputed on each read
 * from the pair list, the selected pair id, the connection flag and the remote playback state.
 * Changing the playback TV goes through setPlaybackDevice, which saves the choice, clears state
 * tied to the old TV and then starts syncing. Audio track choices are built from Media3 track
 * groups, and preference keys and paths are scoped to the current profile.
 */
package org.lanladex.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.C
import androidx.media3.common.Tracks
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject

// Observable state for accounts, pairing, remote playback, volume and playback
// progress, plus the values derived from it: the active pair, audio track
// options and preference keys.
class LanladexModel(application: Application) : AndroidViewModel(application) {
    /**
     * Current playback selection; audioOptions reads its release and audioPreferenceKey reads its
     * media.
     */
    internal var active: PlaySelection? = null
    internal val accounts = Accounts(application)
    internal val prefs: SharedPreferences = application.getSharedPreferences("lanladex", Context.MODE_PRIVATE)
    /**
     * Passed to liftAudioName when naming audio tracks; a non-null result replaces the track's own
     * label.
     */
    private var activeLiftAudioNames: Map<Int, String>? = null
    var historyRows by mutableStateOf(emptyList<History>())
        private set
    var profiles by mutableStateOf(emptyList<JSONObject>())
        private set
    var accountLogin by mutableStateOf<String?>(null)
        private set
    var accountUiId by mutableStateOf<String?>(null)
        private set
    var profile by mutableStateOf<String?>(null)
        private set
    var loggedIn by mutableStateOf(false)
        private set
    var authBusy by mutableStateOf(false)
        private set
    /**
     * Read from accounts on every access rather than held as Compose state.
     */
    val canRestoreSession get() = accounts.connected
    var library by mutableStateOf<JSONObject?>(null)
        private set
    // ── Remote control and pairing
    var pairs by mutableStateOf(emptyList<JSONObject>())
        private set
    var pairingCode by mutableStateOf<String?>(null)
        internal set
    var pairingCodeBusy by mutableStateOf(false)
        private set
    var pairingDialogOpen by mutableStateOf(false)
        private set
    var pairingError by mutableStateOf<String?>(null)
        private set
    var submittingPair by mutableStateOf(false)
        private set
    /** Whether the full remote-control surface is open. */
    var remoteControlsOpen by mutableStateOf(false)
    var remotePlayback by mutableStateOf<RemotePlayback?>(null)
        private set
    var syncingCastPlayback by mutableStateOf(false)
        internal set
    var pairsLoaded by mutableStateOf(false)
        private set
    internal var selectedPairId by mutableStateOf<String?>(null)
        private set
    /**
     * While set, systemCastTarget still returns the selected pair even though remotePlayback is
     * not yet known.
     */
    private var pendingRemotePlay by mutableStateOf<Pair<String, CompletableDeferred<Boolean>>?>(null)
    /**
     * Keyed by tv_id; supplies fallback device names and kinds for pairs.
     */
    private var castReceivers by mutableStateOf(emptyMap<String, CastReceiverInfo>())

    // ── Remote volume
    var remoteAudio by mutableStateOf<TvVolume?>(null)
        private set
    /** Requested TV volume and the device it was requested for. */
    private var volumeRequest by mutableStateOf<Pair<String, Int>?>(null)
    /** The requested volume while one is pending, else the level the TV reported. */
    val displayedTvVolume: Int?
        get() = volumeRequest?.second ?: remoteAudio?.level
    /** One-line remote-control message shown by the UI. */
    var remoteFeedback by mutableStateOf<String?>(null)
        private set

    var remoteStatus by mutableStateOf<String?>(null)
        private set

    var connectedToRemote by mutableStateOf(false)
        internal set
    var nowPlaying by mutableStateOf<Media?>(null)
        private set
    var position by mutableStateOf(0L)
        private set
    var duration by mutableStateOf(0L)
        private set
    var playing by mutableStateOf(false)
        private set
    var playRequested by mutableStateOf(false)
        private set
    var buffering by mutableStateOf(false)
        private set
    var playerError by mutableStateOf<String?>(null)
        private set
    var timerStatus by mutableStateOf<String?>(null)
        private set
    var cacheBytes by mutableStateOf(0L)
        private set
    var volume by mutableStateOf(1f)
        private set
    var autoplay by mutableStateOf(false)
        private set

    /**
     * Falls back to "guest" when logged out, or when logged in with no profile, so keys built from
     * it never contain null.
     */
    private fun scope() = if (loggedIn) profile ?: "guest" else "guest"
    /** The selected pair, if it is confirmed. */
    val playbackPair: JSONObject? get() = pairs.firstOrNull { it.optBoolean("confirmed") && it.text("id") == selectedPairId }

    // null when the playback pair has not reported `tv_online`.
    val tvOnline: Boolean? get() = playbackPair?.takeIf { it.has("tv_online") }?.optBoolean("tv_online")
    /**
     * A pair without a tv_controls key counts as false, because optBoolean returns false for a
     * missing key.
     */
    val tvControls: Boolean get() = connectedToRemote && playbackPair?.optBoolean("tv_controls") == true

    /** The selected pair while logged in and remote playback is known or pending. */
    val systemCastTarget: String? get() = selectedPairId
        ?.takeIf { loggedIn && (remotePlayback != null || pendingRemotePlay != null) }
    /** Whether [pair] is the connected playback pair with a known remote playing state. */
    fun canControlCastFromSystem(pair: String): Boolean =
        connectedToRemote && tvOnline != false &&
            playbackPair?.text("id") == pair && remotePlayback?.playing != null

    /**
     * Name order is the pair's tv_name, then the known receiver name, then a label built from the
     * last four characters of tv_id, e.g. "abcd1234" gives "Телевизор · 1234". getString throws if
     * tv_id is missing.
     */
    fun castDeviceName(pair: JSONObject): String {
        val tvId = pair.getString("tv_id")
        return pair.text("tv_name")
            ?: castReceivers[tvId]?.name
            ?: "Телевизор · ${tvId.takeLast(4)}"
    }

    /** The receiver kind for the pair's TV, or null when it is not known. */
    fun castDeviceKind(pair: JSONObject): String? = castReceivers[pair.getString("tv_id")]?.kind

    /**
     * Cancels any pairing in progress first; callers of setPlaybackDevice skip that step.
     */
    fun selectPlaybackDevice(id: String?) {
        cancelPairSelection()
        setPlaybackDevice(id)
    }

    /** Switch the playback TV: persist the choice, reset the remote-control state
     *  tied to the old one, drop private-source releases when RuTracker search is
     *  unavailable, and start syncing the new TV. */
    internal fun setPlaybackDevice(id: String?) {
        // Reselecting the current id leaves the saved choice, remote state and sync unchanged.
        if (id == selectedPairId) return
        selectedPairId = id
        // Persist the choice per device.
        accounts.device?.let { prefs.edit().putString("playbackPair.$it", id).apply() }
        remoteStatus = ""
        remoteControlsOpen = false
        remotePlayback = null
        if (!canSearchRutracker()) searchReleases = searchReleases.filterNot { it.privateSource }
        // Both run before syncCastPlayback, so the new sync starts after the old one is finished
        // and the controls are reset.
        finishCastSync(); resetRemoteControls()
        syncCastPlayback()
    }

    fun audioOptions(groups: List<Tracks.Group>): List<AudioOption> {
        // Keeps only audio groups and their supported tracks, flattened into (group, index) pairs;
        // a pair's position i later becomes choice number i + 1.
        val tracks = groups.filter { it.type == C.TRACK_TYPE_AUDIO }
            .flatMap { group -> (0 until group.length).filter { group.isTrackSupported(it) }.map { group to it } }
        val languages = tracks.map { (group, index) ->
            val format = group.getTrackFormat(index)
            audioTrackLanguage(format.language, format.label)
        }
        // A torrent release's title can name the studio of its only Russian track.
        val studio = active?.release?.takeIf { it.isTorrent }?.title?.let { studioName(it) }
        // Example: two tracks with languages rus and eng, and no name found from the first track's
        // label. The first track takes the studio from the torrent title because exactly one track
        // is rus. With two rus tracks, neither gets the studio.
        return tracks.mapIndexed { i, (group, index) ->
            val language = languages[i]
            var label = group.getTrackFormat(index).label
            label = liftAudioName(activeLiftAudioNames, label) ?: label
            val name = audioTrackName(label)
                ?: studio?.takeIf { language == "rus" && languages.count { it == "rus" } == 1 }
            AudioOption(group, index, AudioChoice(name, language, i + 1))
        }
    }

    private fun audioPreferenceKey(): String? {
        // Only episodes with a seriesMediaId get a key, so one audio choice is shared by all
        // episodes of a series within a scope, e.g. "seriesAudio.guest.<seriesMediaId>".
        val seriesMediaId = active?.media?.takeIf { it.kind == "episode" }?.seriesMediaId ?: return null
        return "seriesAudio.${scope()}.$seriesMediaId"
    }

    private fun playbackPreferencePath(media: Media): String? {
        // No path when logged out, when there is no profile, or for local-only media, so these
        // preferences are only addressed for a signed-in profile.
        val profileId = profile?.takeIf { loggedIn && !media.localOnly } ?: return null
        val mediaId = media.mediaId ?: return null
        return "/v1/profiles/$profileId/playback-preferences/$mediaId"
    }
}
