/*
 * Holds navigation and audio-track state in an Android view model that owns one ExoPlayer. An
 * audio choice flows from chooseAudio into local SharedPreferences, the player's track selection
 * and a serialized server PUT through rememberPlayback. restoreSeriesAudio later reapplies a
 * stored choice at most once per media item, preferring the server value over the local one.
 * Navigation goes through go, which tears down media and file-list work when leaving those
 * screens, swaps per-screen queries and refreshes the destination. back maps each screen to its
 * predecessor through lateinit fields, so those fields must be set before back reads them.
 */
package org.lanladex.app

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class LanladexModel(application: Application) : AndroidViewModel(application) {
    internal val prefs: SharedPreferences = application.getSharedPreferences("lanladex", Application.MODE_PRIVATE)
    internal val accounts = Accounts(application)
    private val updates = UpdateCoordinator(application)
    private val player: ExoPlayer = ExoPlayer.Builder(application).build()
    /**
     * Last query per browse screen, saved by go on leaving a screen and reloaded on entering it; a
     * screen never visited gets an empty query.
     */
    private val browseQueries = mutableMapOf<Screen, String>()
    private lateinit var previousScreen: Screen
    /**
     * Set only when entering REMOTE from another screen, so repeated REMOTE navigations keep the
     * first origin.
     */
    private lateinit var remoteOrigin: Screen
    private val preferenceWrites = Mutex()
    private lateinit var returnAfterPlayback: Screen
    private var activePreferences: JSONObject? = null
    /**
     * Media id whose audio was already chosen or restored; restoreSeriesAudio skips it, so a
     * manual choice is never overwritten by a restore.
     */
    private var audioSelectionApplied: String? = null
    internal var active: PlaySelection? = null
    private var detailsJob: Job? = null
    /**
     * Its decimal string must equal the current media item id for restoreSeriesAudio to act.
     */
    private var localVersion = 0L
    private var openedMediaCard: String? = null

    // Returns null when the media has no preference path or the request fails.
    internal suspend fun playbackPreferences(media: Media): JSONObject? =
        playbackPreferencePath(media)?.let {
            try {
                // A response that is not a JSON object also yields null.
                accounts.call(it) as? JSONObject
            } catch (_: IOException) {
                null
            }
        }

    // PUT updates are serialized so concurrent selections cannot permanently reorder
    // an older value over a newer one.
    private fun rememberPlayback(media: Media, change: JSONObject) {
        val path = playbackPreferencePath(media) ?: return
        // Captured before launching, so a write queued under one scope is not sent after scope()
        // has changed.
        val accountScope = scope()
        viewModelScope.launch {
            preferenceWrites.withLock {
                if (scope() != accountScope) {
                    return@withLock
                }
                try {
                    accounts.call(path, "PUT", change)
                } catch (_: IOException) {
                    // Remembering a selection must never interfere with playback.
                }
            }
        }
    }

    // Without an option, audio overrides are cleared and the player chooses automatically.
    private fun selectPlayerAudio(option: AudioOption?) {
        // Clearing earlier audio overrides first leaves at most one, and audio is re-enabled in
        // case it was disabled.
        val parameters = player.trackSelectionParameters
            .buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
        option?.let {
            parameters.setOverrideForType(
                TrackSelectionOverride(it.group.mediaTrackGroup, it.index),
            )
        }
        player.trackSelectionParameters = parameters.build()
    }

    fun chooseAudio(option: AudioOption?) {
        // Marks the current item as chosen by hand so a later restore leaves it alone.
        audioSelectionApplied = player.currentMediaItem?.mediaId
        audioPreferenceKey()?.let { key ->
            if (option == null) {
                // An explicit "automatic" choice removes this exact preference.
                prefs.edit().remove(key).apply()
            } else {
                // The local value also records the torrent release it was chosen in.
                val local = JSONObject()
                    .put("name", option.choice.name)
                    .put("language", option.choice.language)
                    .put("number", option.choice.number)
                active?.takeIf { it.release.isTorrent }?.let { local.put("release", it.hash) }
                prefs.edit().putString(key, local.toString()).apply()
            }
        }
        selectPlayerAudio(option)
        val media = active?.media ?: return
        // Automatic selection is remembered too: it overrides any previous explicit choice.
        val selected = option?.choice
        // A choice with only a track number, such as name and language both null, is not sent,
        // since the server record holds only name and language.
        if (selected == null || selected.name != null || selected.language != null) {
            val audio = selected?.let { JSONObject().put("name", it.name).put("language", it.language) }
            rememberPlayback(media, JSONObject().put("type", "audio").put("audio", audio ?: JSONObject.NULL))
        }
    }

    private fun restoreSeriesAudio(tracks: Tracks) {
        val item = player.currentMediaItem ?: return
        val mediaId = item.mediaId ?: return
        if (mediaId != localVersion.toString() || mediaId == audioSelectionApplied) {
            return
        }
        // has is true even when the server stored null; optJSONObject then returns null and the
        // elvis return skips the local preference, so a server "automatic" wins.
        val fromServer = activePreferences?.has("audio") == true
        // A value returned by the server for this media takes priority over the
        // local device preference.
        val audio = if (fromServer) {
            activePreferences?.optJSONObject("audio")
        } else {
            audioPreferenceKey()?.let { key ->
                prefs.getString(key, null)?.let { runCatching { JSONObject(it) }.getOrNull() }
            }
        } ?: return
        val options = audioOptions(tracks.groups)
        if (options.isEmpty()) {
            return
        }
        val name = text(audio, "name")
        val language = text(audio, "language")?.let { audioCode(it) }
        // optInt gives 0 when no number was stored.
        val number = audio.optInt("number")
        val choice = AudioChoice(name, language, number)
        val release = if (fromServer) null else text(audio, "release")
        // True only for a local value recorded in a torrent release whose hash equals the active
        // one; server values never carry a release.
        val sameRelease = release != null && release == active?.hash
        val index = restoreAudioChoice(
            choice,
            options.map(AudioOption::choice),
            sameRelease,
        )
        // With no match, audioSelectionApplied stays unset, so a later track change can try again.
        if (index < 0) {
            return
        }
        audioSelectionApplied = mediaId
        selectPlayerAudio(options[index])
        // A restored local preference is also offered to the server, without its track
        // number, unless the server already has one.
        if (!fromServer && activePreferences != null && choice.name != null) {
            active?.let { selection ->
                rememberPlayback(
                    selection.media,
                    JSONObject()
                        .put("type", "audio")
                        .put(
                            "audio",
                            JSONObject()
                                .put("name", choice.name?.take(100))
                                .put("language", choice.language),
                        )
                        .put("if_unset", true),
                )
            }
        }
    }

    fun go(next: Screen) {
        // The sport screen cannot be opened.
        if (next == Screen.SPORT) {
            return
        }
        // Focus hints are only meaningful for a return to the same screen.
        if (next != screen) {
            returnToMediaCard = null
        }
        if (next != Screen.SEARCH && next != Screen.MEDIA) {
            linkingHistory = null
        }
        if (next == Screen.REMOTE && screen != Screen.REMOTE) {
            remoteOrigin = screen
        }
        if (next != Screen.REMOTE) {
            remoteControlsOpen = false
            pairingDialogOpen = false
        }
        // Going from MEDIA to FILES or PLAYER keeps the details work alive; any other destination
        // cancels it and clears busy.
        if (screen == Screen.MEDIA && next !in setOf(Screen.MEDIA, Screen.FILES, Screen.PLAYER)) {
            detailsJob?.cancel()
            stopAutomatic()
            busy = false
        }
        if (screen == Screen.FILES && next !in setOf(Screen.FILES, Screen.PLAYER)) {
            cancelRelease()
            stopAutomatic()
            releaseNative()
        }
        // Saved before screen changes, because query still belongs to the screen being left.
        if (screen in browseScreens) {
            browseQueries[screen] = query
        }
        // Each browse screen keeps its own query.
        if (next in browseScreens && next != screen) {
            editQuery(browseQueries[next].orEmpty(), refresh = false)
        }
        // note is cleared and screen set before the refreshes below, which run for the new screen.
        note = ""
        screen = next
        when (next) {
            Screen.HOME -> {
                flushPending()
                flushReports()
                refreshHistory()
                loadPopular()
            }

            Screen.LIBRARY -> refreshLibrary()

            Screen.FAVORITES -> refreshLibrary()

            Screen.PLAYLIST -> refreshPlaylist()

            Screen.WATCHING, Screen.HISTORY -> refreshHistory()

            Screen.ACCOUNT -> if (loggedIn) work { refreshAccount() }

            Screen.UPDATES -> updates.check(true)

            Screen.REMOTE -> refreshPairScreen()

            else -> Unit
        }
    }

    fun back() {
        when (screen) {
            Screen.MEDIA -> {
                go(previousScreen)
                // Set after go, because go clears returnToMediaCard whenever the screen changes.
                returnToMediaCard = openedMediaCard
            }

            // Leaving the file list returns to the screen recorded for after playback.
            Screen.FILES -> go(returnAfterPlayback)

            Screen.ACCOUNT, Screen.UPDATES -> go(Screen.SETTINGS)

            Screen.PLAYLIST, Screen.FAVORITES -> {
                // Favorites and playlists share the LIBRARY screen; the string tells it which
                // collection to refocus, and it is set before go.
                returnToCollection = if (screen == Screen.FAVORITES) "favorites" else openedPlaylist
                go(Screen.LIBRARY)
            }

            Screen.REMOTE -> go(remoteOrigin)

            Screen.PLAYER -> closePlayback(true)

            // While linking a History item, going back returns to History.
            Screen.SEARCH -> linkingHistory?.let {
                go(Screen.HISTORY)
                // Set after go for the same reason as in MEDIA; an episode refocuses its parent
                // series card when it has one.
                returnToMediaCard = it.media.parentSeries()?.identity ?: it.media.identity
            } ?: go(Screen.HOME)

            else -> go(Screen.HOME)
        }
    }

    /**
     * Called once the focus hint has been used, so it is not applied again.
     */
    fun didRestoreCollectionFocus() {
        returnToCollection = null
    }

    fun didRestoreMediaCardFocus() {
        returnToMediaCard = null
    }
}
