/*
 * Holds the app's shared UI state as Compose state, so screens recompose when the model changes
 * it, and routes screen, search, catalog and playback data through one view model. Accounts,
 * UpdateCoordinator, Rutracker and an ExoPlayer are created with the model and live as long as it
 * does. The source policy ties accounts and RuTracker together: account events refresh
 * publicSources through a throttled, mutex-guarded server call, and enabledSources merges that set
 * with RuTracker only while its client is active. Video preferences are read from the "playback"
 * preferences at construction and written back on every change.
 */
package org.lanladex.app

import android.app.Application
import android.content.Context
import android.media.MediaCodecList
import android.util.LruCache
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import java.io.IOException

class LanladexModel(
    application: Application
) : AndroidViewModel(application) {
    /**
     * The callback launches refreshSourcePolicy in viewModelScope each time Accounts invokes it,
     * so those refreshes are cancelled when the model is cleared.
     */
    internal val accounts = Accounts(application, "https://service.example", BuildConfig.VERSION_NAME) {
        viewModelScope.launch { refreshSourcePolicy() }
    }
    val updates = UpdateCoordinator(application, BuildConfig.VERSION_NAME)
    internal val rutracker = Rutracker(application)
    // Comma-separated names of the video formats this device can decode.
    internal val codecs by lazy {
        // Only decoders count, and their MIME types are merged into one set; computed once on
        // first access. A device that decodes only video/avc and video/hevc yields "h264,hevc", in
        // the map's order.
        val supportedTypes = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .filter { !it.isEncoder }
            .flatMap { it.supportedTypes.toList() }
            .toSet()
        mapOf(
            "h264" to "video/avc",
            "hevc" to "video/hevc",
            "av1" to "video/av01",
            "vp9" to "video/x-vnd.on2.vp9",
            "vp8" to "video/x-vnd.on2.vp8",
            "mpeg4" to "video/mp4v-es",
            "mpeg2video" to "video/mpeg2"
        ).filterValues { it in supportedTypes }.keys.joinToString(",")
    }
    internal val prefs = application.getSharedPreferences("playback", Context.MODE_PRIVATE)
    var checkingOptions by mutableStateOf(false)
        private set
    private var editionChange by mutableStateOf<EditionChange?>(null)
    /**
     * Null while no edition change is pending; a release without an edition label falls back to a
     * fixed wording.
     */
    val editionPrompt: String? get() = editionChange?.let { "Выбран «${it.pick.release.editionLabel ?: "другой монтаж"}». Сохранённая позиция — ${timeLabel(it.position)}." }
    /**
     * Keeps at most 200 entries and evicts the least recently used key when a new one is added
     * past that.
     */
    val catalogPositions = LruCache<String, Pair<Int, Int>>(200)
    var catalogResume by mutableIntStateOf(0)
        private set
    var openedPlaylist by mutableStateOf<String?>(null)
        private set
    var returnToCollection by mutableStateOf<String?>(null)
        private set
    var returnToMediaCard by mutableStateOf<String?>(null)
        private set
    private var previousScreen: Screen? = null
    var switchingEpisode by mutableStateOf(false)
    private var returnAfterPlayback: Screen? = null
    val player = ExoPlayer.Builder(application).build()
    var screen by mutableStateOf(Screen.HOME)
        private set
    /**
     * MEDIA resolves to the screen it was opened from, and FILES to the screen playback returns
     * to. When that is MEDIA, FILES skips to MEDIA's own origin instead. Sub-screens resolve to
     * their parent, and the result is null when no previous screen was recorded.
     */
    val navigationScreen: Screen? get() = when (screen) {
        Screen.MEDIA -> previousScreen
        Screen.FILES -> if (returnAfterPlayback == Screen.MEDIA) previousScreen else returnAfterPlayback
        Screen.ACCOUNT, Screen.UPDATES -> Screen.SETTINGS
        Screen.PLAYLIST -> Screen.LIBRARY
        else -> screen
    }
    var query by mutableStateOf<String?>(null)
        private set
    var busy by mutableStateOf(false)
        internal set
    var note by mutableStateOf<String?>(null)
        internal set
    var releases by mutableStateOf<List<Release>?>(null)
        internal set
    var catalog by mutableStateOf<List<Media>?>(null)
        internal set
    var searchReleases by mutableStateOf<List<Release>>(emptyList())
        internal set
    var searching by mutableStateOf(false)
        private set
    var suggesting by mutableStateOf(false)
        private set
    var searchMessage by mutableStateOf<String?>(null)
        private set
    var popular by mutableStateOf<List<Pair<Media, Release>>?>(null)
        private set
    var popularLoading by mutableStateOf(false)
        private set
    var popularSeries by mutableStateOf<List<Media>?>(null)
        private set
    var seriesLoading by mutableStateOf(false)
        private set
    var popularMessage by mutableStateOf<String?>(null)
        private set
    var details by mutableStateOf<Media?>(null)
        internal set
    var trailerUrl by mutableStateOf<String?>(null)
        private set
    var selectedEpisode by mutableStateOf<Media?>(null)
        private set
    var activeSeason by mutableIntStateOf(1)
        internal set
    var seasonNumbers by mutableStateOf<List<Int>?>(null)
        internal set
    var episodes by mutableStateOf<List<Media>?>(null)
        private set
    var files by mutableStateOf<List<VideoFile>?>(null)
        internal set
    /**
     * Defaults to 2160 and "auto" when nothing is stored; orEmpty turns a null stored string into
     * an empty one.
     */
    var maxVideoHeight by mutableIntStateOf(prefs.getInt("maxVideoHeight", 2160))
        private set
    var audioLanguage by mutableStateOf(prefs.getString("audioLanguage", "auto").orEmpty())
        private set
    fun updateVideoPreferences(height: Int, language: String) {
        maxVideoHeight = height
        audioLanguage = language
        // apply writes in the background, while the state fields above change at once.
        prefs.edit().putInt("maxVideoHeight", height).putString("audioLanguage", language).apply()
    }
    internal var publicSources by mutableStateOf<Set<String>>(emptySet())
        private set
    var rutrackerConnected by mutableStateOf(rutracker.active)
        private set

    internal fun canSearchRutracker() = rutracker.active
    /**
     * RuTracker joins the server's list only while its client is active, so a disconnect removes
     * it without a new server call.
     */
    private fun enabledSources() = if (canSearchRutracker()) publicSources + "RuTracker.org" else publicSources
    private val sourcePolicyLock = Mutex()
    private var sourcePolicyAt: Long? = null
    private var sourcePolicyValidAt: Long? = null
    internal suspend fun refreshSourcePolicy() {
        // The mutex serializes refreshes, so two quick callbacks cannot both pass the throttle
        // check.
        sourcePolicyLock.withLock {
            val signedInAccount = accounts.accountId ?: return
            val now = android.os.SystemClock.elapsedRealtime()
            // Ask the server at most once every 15 seconds.
            if (sourcePolicyAt != null && now - sourcePolicyAt!! < 15_000) return
            // Set before the request, so a failed attempt also starts the 15-second wait.
            sourcePolicyAt = now
            val loaded = try {
                strings(accounts.call("/v1/sources") as JSONArray).toSet()
            } catch (error: ApiFailure) {
                // A 404 counts as a success and installs a built-in list; other API failures and
                // I/O errors mean no answer.
                if (error.status == 404) setOf("Emberglow", "Internet Archive", "Lift") else null
            } catch (_: IOException) { null }
            // Drops the result if the user switched or signed out while the request ran.
            if (accounts.accountId != signedInAccount) return
            if (loaded != null) {
                publicSources = loaded
                sourcePolicyValidAt = now
            // Keep the last accepted list through a brief outage; clear it once it is
            // five minutes old or when no list was ever accepted.
            } else if (sourcePolicyValidAt == null || now - sourcePolicyValidAt!! >= 300_000) publicSources = emptySet()
        }
    }
    /**
     * Acts only on a change: a disconnect strips private-source search results, and a logged-in
     * session reconnects its socket either way.
     */
    internal fun updateRutrackerAvailability() {
        val active = rutracker.active
        if (rutrackerConnected != active) {
            rutrackerConnected = active
            if (!active) searchReleases = searchReleases.filter { !it.privateSource }
            if (loggedIn) reconnectSocket()
        }
    }
    var linkingHistory by mutableStateOf<History?>(null)
        private set
}
