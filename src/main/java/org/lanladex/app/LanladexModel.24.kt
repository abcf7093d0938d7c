/*
 * Android view model that owns the account, profile, playback, catalog and pairing state behind
 * the app's screens. clearAccount tears all of it down: it cancels running jobs, stops the player
 * when something was playing, empties the caches and returns the screen to HOME. refreshAccount
 * loads the profile list and hands a valid profile id to chooseProfile. chooseProfile persists
 * that id and calls refreshHistory and refreshLibrary. readLibrary fetches a profile's library,
 * applies a locally saved bookmark order and expands the open playlist, and it publishes the
 * result only for the current profile.
 */
package org.lanladex.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.LruCache
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.media3.common.AudioAttributes
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class LanladexModel(application: Application) : AndroidViewModel(application) {
    internal val accounts = Accounts(application.applicationContext)
    internal val rutracker = Rutracker()
    /**
     * Shared between methods: the selected profile id is stored under "profile", and each
     * profile's bookmark order is stored under "bookmarkOrder.<id>".
     */
    internal val prefs: SharedPreferences = application.getSharedPreferences("lanladex", Context.MODE_PRIVATE)
    private val browseQueries = mutableMapOf<Screen, String>()
    private val shelves = ShelfCache()
    private val catalogPositions = LruCache<String, Pair<Int, Int>>(ShelfCacheCapacity)
    private val searchResults = LruCache<String, CachedSearch>(SearchCacheCapacity)
    private val ratingCache = LruCache<String, CachedRatings>(RatingCacheCapacity)
    /**
     * In-flight rating loads keyed by string; clearAccount cancels every entry before clearing the
     * map, so no orphaned load outlives the account.
     */
    private val pendingRatings = mutableMapOf<String, Deferred<Map<String, Double>>>()

    private var popularJob: Job? = null
    private var seriesJob: Job? = null
    private var detailsJob: Job? = null
    private var reportJob: Job? = null
    private var searchJob: Job? = null
    private var suggestionJob: Job? = null
    private var trailerJob: Job? = null
    private var popularCheckedAt: Long? = null
    private var seriesCheckedAt: Long? = null
    private var sourcePolicyAt: Long? = null
    private var sourcePolicyValidAt: Long? = null
    private var pairingCodeExpiry: Job? = null
    var librarySaving by mutableStateOf(false)
        private set
    internal var active: PlaySelection? = null
    private var selectedRelease: Release? = null
    private var releaseMedia: Media? = null
    private var openedMediaCard: String? = null
    private var metrics: AttemptMetrics? = null
    private var localVersion = 0L

    /**
     * The true flag lets ExoPlayer manage audio focus itself, and the noisy handling pauses
     * playback when audio output is unplugged.
     */
    private val player = ExoPlayer.Builder(application)
        .setAudioAttributes(AudioAttributes.DEFAULT, true)
        .setHandleAudioBecomingNoisy(true)
        .build()

    suspend fun clearAccount() {
        accountLogin = null
        accountUiId = null
        // Captured before the teardown calls below, so the player is stopped and native resources
        // released only when something was playing or an episode switch was under way.
        val hadPlayback = active != null || switchingEpisode
        finishEpisodeSwitch()
        stopCheckingOptions()
        cancelRelease()
        stopAutomatic()
        reportJob?.cancel()
        metrics = null
        localVersion += 1
        detachSocket()
        if (hadPlayback) {
            active = null
            player.stop()
            player.clearMediaItems()
            stopTimer()
            nowPlaying = null
            releaseNative()
        }
        searchJob?.cancel()
        suggestionJob?.cancel()
        trailerJob?.cancel()
        detailsJob?.cancel()
        popularJob?.cancel()
        seriesJob?.cancel()
        loggedIn = false
        screen = Screen.HOME
        note = ""
        busy = false
        linkingHistory = null
        historyRows = emptyList()
        popular = emptyList()
        popularSeries = emptyList()
        popularCheckedAt = null
        seriesCheckedAt = null
        popularMessage = ""
        releases = emptyList()
        releaseMedia = null
        selectedRelease = null
        catalog = emptyList()
        query = ""
        browseQueries.clear()
        shelves.evictAll()
        catalogPositions.evictAll()
        searchResults.evictAll()
        ratingCache.evictAll()
        // The values are copied to a list before cancelling, so the map is not iterated while jobs
        // are cancelled.
        pendingRatings.values.toList().forEach { it.cancel() }
        pendingRatings.clear()
        openedPlaylist = null
        returnToCollection = null
        openedMediaCard = null
        returnToMediaCard = null
        searchReleases = emptyList()
        searching = false
        suggesting = false
        searchMessage = ""
        details = null
        trailerUrl = null
        profile = null
        profiles = emptyList()
        library = JSONObject()
        pairs = emptyList()
        pairsLoaded = false
        pairingCodeExpiry?.cancel()
        pairingCode = ""
        pairingDialogOpen = false
        pairingError = null
        cancelPairSelection()
        remoteControlsOpen = false
        castReceivers = emptyMap()
        selectedPairId = null
        remoteStatus = ""
        remotePlayback = null
        finishCastSync()
        resetRemoteControls()
        publicSources = emptySet()
        sourcePolicyAt = null
        sourcePolicyValidAt = null
        rutrackerConnected = false
        // Detaching runs on the IO dispatcher to keep any blocking work in the tracker off the
        // caller's thread.
        withContext(Dispatchers.IO) { rutracker.attach(null) }
        // Dropping the saved profile keeps a later sign-in from restoring the previous account's
        // profile.
        prefs.edit().remove("profile").apply()
    }

    private suspend fun refreshAccount() {
        profiles = array(accounts.call("/v1/profiles"))
        accountUiId = profiles.firstNotNullOfOrNull { it.text("ui_id") }
        accountLogin = profiles.firstNotNullOfOrNull { it.text("login") } ?: accounts.savedLogin()
        // When the selected profile is missing from the fresh list, the first profile is chosen;
        // an empty list leads to chooseProfile(null).
        if (profiles.none { it.getString("id") == profile }) chooseProfile(profiles.firstOrNull()?.getString("id"))
    }

    fun chooseProfile(id: String?) {
        // Profile-scoped state is wiped only on a real change, so re-choosing the same id keeps
        // the current rows visible while refreshes run.
        if (profile != id) {
            historyRows = emptyList()
            library = JSONObject()
            linkingHistory = null
            openedPlaylist = null
        }
        profile = id
        prefs.edit().putString("profile", id).apply()
        refreshHistory()
        refreshLibrary()
    }

    private suspend fun readLibrary(id: String): JSONObject {
        var value = accounts.call("/v1/profiles/$id/library?playlist_summaries=true") as JSONObject
        // Without server-side ordering, bookmarks follow the order saved locally for this profile.
        if (!value.optBoolean("bookmark_order_supported")) {
            val local = prefs.getString("bookmarkOrder.$id", null)
            if (local != null) {
                val saved = JSONArray(local)
                // Example: saved ["b","a"] gives the order {b:0, a:1}, so bookmarks keyed a, c, b
                // sort to b, a, c. Unknown keys get Int.MAX_VALUE and go last, and the stable sort
                // keeps their server order.
                val order = (0 until saved.length()).associate { saved.getString(it) to it }
                value.put("bookmarks", JSONArray(array(value.optJSONArray("bookmarks")).sortedBy { order[bookmarkKey(it)] ?: Int.MAX_VALUE }))
            }
        }
        // The open playlist is expanded only when this profile's playlist screen is showing;
        // otherwise all summaries stay as returned.
        val openId = if (id == profile && screen == Screen.PLAYLIST) openedPlaylist else null
        val summaries = value.getJSONArray("playlists")
        val index = array(summaries).indexOfFirst { it.text("id") == openId }
        if (index >= 0) summaries.put(index, fullPlaylist(id, summaries.getJSONObject(index)))
        // Libraries read for other profiles are returned without touching the UI state.
        if (id == profile) library = value
        return value
    }

    /**
     * media_id is preferred so the order survives changes to entry ids; getString throws
     * JSONException when the fallback id is also absent.
     */
    internal fun bookmarkKey(entry: JSONObject): String = entry.text("media_id") ?: entry.getString("id")

}
