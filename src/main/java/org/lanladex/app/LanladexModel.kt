/*
 * Holds the app's screen, browsing, account, pairing and playback state in one AndroidViewModel,
 * so it survives configuration changes such as rotation. Fields declared with `by mutableStateOf`
 * or `mutableIntStateOf` are Compose snapshot state, so any composable that reads one recomposes
 * when it is assigned. Plain `var` fields change nothing on screen when written. The `Job` handles
 * keep track of background tasks, and each `Mutex` serializes its own group of work. Kotlin
 * requires the collaborators declared without initializers near the end to be assigned during
 * construction, before anything reads them.
 */
package org.lanladex.app

import android.app.Application
import android.content.SharedPreferences
import android.media.MediaCodecList
import android.util.LruCache
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import okhttp3.WebSocket
import org.json.JSONObject

/**
 * Takes the Application rather than an Activity, so app-wide resources stay reachable without
 * holding a destroyed Activity.
 */
class LanladexModel(application: Application) : AndroidViewModel(application) {
    private var releases by mutableStateOf(listOf<Release>())
    private var catalog by mutableStateOf(emptyList<Media>())
    /**
     * A plain nullable field, not snapshot state, so assigning it never triggers recomposition.
     */
    private var categoryList: List<CatalogCategory>? = null
    private var searchReleases by mutableStateOf(emptyList<Release>())
    private var searching by mutableStateOf(false)
    private var suggesting by mutableStateOf(false)
    private var searchMessage by mutableStateOf("")
    private var popular by mutableStateOf(emptyList<Media>())
    private var popularLoading by mutableStateOf(false)
    private var popularSeries by mutableStateOf(emptyList<Media>())
    private var seriesLoading by mutableStateOf(false)
    private var popularMessage by mutableStateOf("")
    /**
     * Each nullable `Job` is null until a task of its kind is launched. Holding the handle is what
     * lets that task be checked or cancelled later.
     */
    private var suggestionJob: Job? = null
    private var searchJob: Job? = null
    private var releaseJob: Job? = null
    private var optionsJob: Job? = null
    private var reportJob: Job? = null
    private var trailerJob: Job? = null
    private var detailsJob: Job? = null
    private var seriesJob: Job? = null
    private var popularJob: Job? = null
    private var details by mutableStateOf<MediaDetails?>(null)
    private var trailerUrl by mutableStateOf<String?>(null)
    private var selectedEpisode by mutableStateOf<EpisodeEntry?>(null)
    /**
     * `mutableIntStateOf` stores a primitive Int, which avoids boxing on every write.
     */
    private var activeSeason by mutableIntStateOf(0)
    private var seasonNumbers by mutableStateOf(emptyList<Int>())
    private var episodes by mutableStateOf(emptyMap<Int, List<EpisodeEntry>>())
    private var files by mutableStateOf(emptyList<FileOption>())
    /**
     * Starts at 2160, the pixel height of a 4K UHD frame.
     */
    private var maxVideoHeight by mutableIntStateOf(2160)
    /**
     * A kotlinx Mutex suspends waiters instead of blocking threads. It is not reentrant, so a
     * coroutine that locks it twice without unlocking suspends forever.
     */
    private val optionsLock = Mutex()
    private var checkingOptions by mutableStateOf(false)
    private var audioLanguage by mutableStateOf("")
    private var editionChange by mutableStateOf<FileOption?>(null)
    private var publicSources by mutableStateOf<List<PublicSource>>(emptyList())
    private val sourcePolicyLock = Mutex()
    private var sourcePolicyAt: Long? = null
    private var sourcePolicyValidAt: Long? = null
    private var accountLogin by mutableStateOf<String?>(null)
    private var accountUiId by mutableStateOf<String?>(null)
    private var profile by mutableStateOf<Profile?>(null)
    private var loggedIn by mutableStateOf(false)
    private var authBusy by mutableStateOf(false)
    private var linkingHistory by mutableStateOf(false)
    /**
     * A plain `String?` that starts as null, not snapshot state, despite sitting among state
     * fields.
     */
    private var wakeRequest = null as String?
    private var historyRows by mutableStateOf(emptyList<HistoryRow>())
    /**
     * A plain Int counter with no snapshot backing, so changing it alone causes no recomposition.
     */
    private var historyRequest = 0
    private var profiles by mutableStateOf(emptyList<Profile>())
    private var library by mutableStateOf(emptyList<LibraryItem>())
    private val libraryLock = Mutex()
    private var librarySaving by mutableStateOf(false)
    private var pairs by mutableStateOf(emptyList<DevicePair>())
    private var pairingCode by mutableStateOf<String?>(null)
    private var pairingCodeBusy by mutableStateOf(false)
    private var pairingDialogOpen by mutableStateOf(false)
    private var pairingError by mutableStateOf<String?>(null)
    private var submittingPair by mutableStateOf(false)
    private var remoteControlsOpen by mutableStateOf(false)
    private var remotePlayback by mutableStateOf<PlaybackState?>(null)
    private var syncingCastPlayback by mutableStateOf(false)
    private val pairsLock = Mutex()
    private var pairsLoaded by mutableStateOf(false)
    private var selectedPairId by mutableStateOf<String?>(null)
    private var pendingRemotePlay by mutableStateOf<PendingPlay?>(null)
    private var castReceivers by mutableStateOf(emptyList<CastReceiver>())
    private var castListError by mutableStateOf<String?>(null)
    /**
     * Receives `this` while the properties declared after this line are still uninitialized. Its
     * constructor must not read them, or it will see null or default values.
     */
    private val tvDevice = TvDeviceControls(this)
    /**
     * Kept separately from `volume`, which starts at 100.
     */
    private var tvPlayerVolume = 70
    /**
     * One second, expressed in milliseconds.
     */
    private var remoteRetryDelayMs = 1_000L
    private var remoteAudio by mutableStateOf<List<PlaybackTrack>>(emptyList())
    private var volumeRequest by mutableStateOf<Int?>(null)
    private var remoteFeedback by mutableStateOf<String?>(null)
    private var remoteStatus by mutableStateOf("")
    private var connectedToRemote by mutableStateOf(false)
    private var rutrackerConnected by mutableStateOf<Boolean?>(null)

    /**
     * Starts with all five text fields empty, so readers see an empty NowPlaying rather than null.
     */
    private var nowPlaying by mutableStateOf(NowPlaying("", "", "", "", ""))
    private var position by mutableStateOf(0L)
    private var duration by mutableStateOf(0L)
    private var playing by mutableStateOf(false)
    private var playRequested by mutableStateOf(false)
    private var buffering by mutableStateOf(false)
    private var playerError by mutableStateOf<String?>(null)
    private var timerStatus by mutableStateOf<String?>(null)
    private var cacheBytes by mutableStateOf(0L)
    private var volume by mutableStateOf(100)
    private var autoplay by mutableStateOf(true)
    /**
     * Allows at most three coroutines to hold a permit at once. A fourth `acquire` suspends until
     * one of them releases.
     */
    private val ratingRequests = Semaphore(3)
    /**
     * `sizeOf` is not overridden, so each entry counts as 1 and the limit is 500 entries. Putting
     * a 501st key evicts the least recently used one.
     */
    private val ratingCache = LruCache<String, CachedRatings>(500)
    /**
     * Maps a key to a `Deferred` that callers can `await` for that key's rating map. A plain
     * HashMap has no locking of its own.
     */
    private val pendingRatings: MutableMap<String, Deferred<Map<String, Double>>> = HashMap()
    private var completeOnNext = false

    private var selectedRelease: Release? = null
    private var selectedHash: String? = null
    /**
     * Four separate Mutexes, so holding one never blocks work guarded by another.
     */
    private val engine = Mutex()
    private val checkpoints = Mutex()
    private val cloudUpdates = Mutex()
    private val preferenceWrites = Mutex()
    private var rebufferStarted: Long? = null
    private var finished = false
    private var metrics: AttemptMetrics? = null

    private var active: PlaySelection? = null
    private var activePreferences: JSONObject? = null
    private var audioSelectionApplied: String? = null
    private var automaticPlay: AutomaticPlay? = null
    private var castSync: Job? = null
    private var currentPlayId: String? = null
    private var episodePlaybackVersion: Long? = null
    private var firstFrame = false
    private var lastLocal = 0L
    private var lastRemoteState = 0L
    private var lastSync = 0L
    private var localVersion = 0L
    private var nextRequested = false
    private var openedMediaCard: String? = null
    private var pairRefresh: Job? = null
    private var pairSelectionId: String? = null
    private var pairSelectionJob: Job? = null
    private var pairingCodeExpiry: Job? = null
    private var popularCheckedAt: Long? = null
    private var releaseMedia: Media? = null
    private var releaseRequest = 0L
    private var remoteMediaJob: Job? = null
    private var remoteMediaKey: Pair<String, String>? = null
    private var remoteOpeningUntil = 0L
    private var seriesCheckedAt: Long? = null
    private var socket: WebSocket? = null
    private var socketGeneration = 0L
    private var socketRetry: Job? = null
    private var startupTimeout: Job? = null
    private var timerEpisode = false
    private var timerUntil: Long? = null
    private var variantStarted = 0L
    private var verifiedPublicHash: String? = null
    private var volumeJob: Job? = null

    private val accounts: Accounts
    private val updates: UpdateCoordinator
    private val rutracker: Rutracker
    private val providers: TorrentProviders
    /**
     * `MediaCodecList` is built on first access and then reused. The default `lazy` mode is
     * synchronized, so concurrent first reads create only one instance.
     */
    private val codecs by lazy { MediaCodecList(MediaCodecList.REGULAR_CODECS) }
    private val torrentCache: TorrentResumeCache
    private val native: MediaCache
    private val history: HistoryStore
    private val prefs: SharedPreferences
    private val player: ExoPlayer

    private val browseQueries: MutableMap<Screen, String> = mutableMapOf()
    /**
     * An anonymous LinkedHashMap subclass keeps insertion order, so iteration returns shelves in
     * the order their keys were first put. Putting an existing key again keeps its original
     * position.
     */
    private val shelves = object : LinkedHashMap<String, List<Media>>() {}
    /**
     * Caches a pair of Ints per string key. Unlike the fields with initializers, it must be
     * assigned during construction.
     */
    private val catalogPositions: LruCache<String, Pair<Int, Int>>
    private var catalogResume by mutableIntStateOf(0)
    private val searchResults: LruCache<String, CachedSearch>
    private var openedPlaylist by mutableStateOf<String?>(null)
    private var returnToCollection by mutableStateOf<String?>(null)
    private var returnToMediaCard by mutableStateOf<String?>(null)
    private var previousScreen: Screen? = null
    private var remoteOrigin: Screen? = null
    private var activeLiftAudioNames: Map<Int, String> = emptyMap()
    private var playbackSync: PlaybackSync? = null
    private var switchingEpisode by mutableStateOf(false)
    private var returnAfterPlayback: Screen? = null

    /**
     * Null until a screen is chosen, so readers must handle the case where no screen is set yet.
     */
    private var screen by mutableStateOf<Screen?>(null)
    private var query by mutableStateOf("")
    private var busy by mutableStateOf(false)
    private var note by mutableStateOf<String?>(null)
}
