/*
 * Holds the app's screen, browsing, account, pairing and playback state in one AndroidViewModel,
 * so it survives configuration changes such as rotation. Fields declared with `by mutableStateOf`
 * or `mutableIntStateOf` are Compose snapshot state, so any composable that reads one recomposes
 * when it is assigned. Plain `var` fields change nothing on screen when written. The `Job` handles
 * keep track of background tasks, and each `Mutex` serializes its own group of work. The
 * collaborators are created by their initializers at the top of the class, during
 * construction, before anything reads them.
 */
package org.lanladex.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.media.MediaCodecList
import android.net.Uri
import android.os.SystemClock
import android.os.SystemClock.elapsedRealtime
import android.util.Log
import android.util.LruCache
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import java.io.IOException
import java.net.URLEncoder
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject

/**
 * Takes the Application rather than an Activity, so app-wide resources stay reachable without
 * holding a destroyed Activity.
 */
class LanladexModel(app: Application) : AndroidViewModel(app) {
    /**
     * Opened with `MODE_PRIVATE`. The same file stores `maxVideoHeight`, `audioLanguage`, `profile`,
     * `tv_player_volume` and `autoplay`.
     *
     * Shared between methods: the selected profile id is stored under "profile", and each
     * profile's bookmark order is stored under "bookmarkOrder.<id>".
     *
     * Assigned at construction, so a set_volume that reaches a player-level capability can always
     * write it.
     */
    internal val prefs = app.getSharedPreferences("lanladex", Context.MODE_PRIVATE)
    /**
     * The callback launches refreshSourcePolicy in viewModelScope each time Accounts invokes it,
     * so those refreshes are cancelled when the model is cleared.
     */
    internal val accounts = Accounts(app) {
        viewModelScope.launch { refreshSourcePolicy() }
    }
    val updates = UpdateCoordinator(app, viewModelScope)
    internal val rutracker = Rutracker(app)
    private val providers = TorrentProviders(accounts, rutracker)
    internal val torrentCache = TorrentResumeCache(app)
    internal val native = MediaCache(app, torrentCache)
    internal val history = HistoryStore(app)
    /**
     * Receives the Application rather than `this`, so its constructor cannot see properties that
     * are still uninitialized.
     */
    private val tvDevice = TvDeviceControls(app)
    /**
     * Buffers at least 25 s and at most 50 s. Playback starts with 3.5 s buffered, or 7 s after a
     * stall. Loading also stops at 32 MiB (33,554,432 bytes), because time targets are not given
     * priority over the byte limit. Decoder fallback lets another decoder be tried when the first
     * one fails to start. A connection gets 5 s, and each read may wait up to 90 s.
     *
     * Built once at construction and reused for every file; startFile replaces its media source and never
     * creates a new player.
     *
     * The true flag lets ExoPlayer manage audio focus itself, and the noisy handling pauses
     * playback when audio output is unplugged.
     */
    val player: ExoPlayer = ExoPlayer.Builder(
        app, DefaultRenderersFactory(app).setEnableDecoderFallback(true),
    )
        .setAudioAttributes(AudioAttributes.DEFAULT, true)
        .setHandleAudioBecomingNoisy(true)
        .setMediaSourceFactory(DefaultMediaSourceFactory(
            DefaultDataSource.Factory(
                app,
                DefaultHttpDataSource.Factory()
                    .setConnectTimeoutMs(5000).setReadTimeoutMs(90_000),
            ),
        ))
        .setLoadControl(
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(25_000, 50_000, 3_500, 7_000)
                .setTargetBufferBytes(32 * 1024 * 1024)
                .setPrioritizeTimeOverSizeThresholds(false)
                .build(),
        )
        .build()
    // Comma-separated names of the video formats this device can decode.
    /**
     * `MediaCodecList` is built on first access and then reused. The default `lazy` mode is
     * synchronized, so concurrent first reads create only one instance.
     *
     * Lists decoders only (encoders are filtered out). The list is built on first access, not when
     * the model is created.
     */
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

    var releases by mutableStateOf<List<Release>>(emptyList())
        internal set
    var catalog by mutableStateOf<List<Media>>(emptyList())
        internal set
    /**
     * A plain nullable field, not snapshot state, so assigning it never triggers recomposition.
     */
    private var categoryList: List<CatalogCategory>? = null
    var searchReleases by mutableStateOf<List<Release>>(emptyList())
        internal set
    var searching by mutableStateOf(false)
        private set
    var suggesting by mutableStateOf(false)
        private set
    var searchMessage by mutableStateOf("")
        private set
    var popular by mutableStateOf<List<Pair<Media, Release?>>>(emptyList())
        private set
    var popularLoading by mutableStateOf(false)
        private set
    var popularSeries by mutableStateOf<List<Media>>(emptyList())
        private set
    var seriesLoading by mutableStateOf(false)
        private set
    var popularMessage by mutableStateOf("")
    /**
     * Each nullable `Job` is null until a task of its kind is launched. Holding the handle is what
     * lets that task be checked or cancelled later.
     */
    private var suggestionJob: Job? = null
    /**
     * Both jobs are cancelled on disconnect before the session is cleared.
     */
    private var searchJob: Job? = null
    private var releaseJob: Job? = null
    /**
     * The discovery launched by followVariantDiscovery, or null when none is running.
     */
    private var optionsJob: Job? = null
    /**
     * Holds the running flush coroutine, so that flushReports starts at most one at a time.
     */
    private var reportJob: Job? = null
    private var trailerJob: Job? = null
    /**
     * Holds the season-loading job so that a newer season request cancels the older one before it
     * can overwrite episodes.
     *
     * Only one selection job runs at a time, because versions cancels the old job before launching
     * a new one.
     *
     * Holds the one running play flow; each new launch cancels the previous job first.
     */
    private var detailsJob: Job? = null
    private var seriesJob: Job? = null
    private var popularJob: Job? = null
    var details by mutableStateOf<Media?>(null)
        internal set
    var trailerUrl by mutableStateOf<String?>(null)
        private set
    var selectedEpisode by mutableStateOf<Media?>(null)
        private set
    /**
     * `mutableIntStateOf` stores a primitive Int, which avoids boxing on every write.
     */
    var activeSeason by mutableIntStateOf(1)
        internal set
    var seasonNumbers by mutableStateOf<List<Int>>(emptyList())
        internal set
    var episodes by mutableStateOf<List<Media>>(emptyList())
        private set
    var files by mutableStateOf<List<VideoFile>>(emptyList())
        internal set
    /**
     * Defaults to 2160 and "rus" when nothing is stored; orEmpty turns a null stored string into
     * an empty one.
     *
     * Starts at 2160, the pixel height of a 4K UHD frame.
     */
    var maxVideoHeight by mutableIntStateOf(prefs.getInt("maxVideoHeight", 2160))
        private set
    /**
     * A kotlinx Mutex suspends waiters instead of blocking threads. It is not reentrant, so a
     * coroutine that locks it twice without unlocking suspends forever.
     *
     * Serializes read-merge-write of releases so concurrent offers don't drop each other's
     * entries.
     */
    private val optionsLock = Mutex()
    var checkingOptions by mutableStateOf(false)
        private set
    var audioLanguage by mutableStateOf(prefs.getString("audioLanguage", "rus").orEmpty())
        private set
    private var editionChange by mutableStateOf<EditionChange?>(null)
    internal var publicSources by mutableStateOf<Set<String>>(emptySet())
        private set
    private val sourcePolicyLock = Mutex()
    private var sourcePolicyAt: Long? = null
    private var sourcePolicyValidAt: Long? = null
    var accountLogin by mutableStateOf<String?>(null)
        private set
    var accountUiId by mutableStateOf<String?>(null)
        private set
    var profile by mutableStateOf(prefs.getString("profile", null))
        private set
    var loggedIn by mutableStateOf(false)
        private set
    var authBusy by mutableStateOf(false)
        private set
    var linkingHistory by mutableStateOf<History?>(null)
        private set
    /**
     * A plain `String?` that starts as null, not snapshot state, despite sitting among state
     * fields.
     */
    private var wakeRequest: String? = null
    var historyRows by mutableStateOf(emptyList<History>())
        private set
    /**
     * A plain Int counter with no snapshot backing, so changing it alone causes no recomposition.
     *
     * Each refresh takes the next number, and only the latest refresh may publish rows, so an
     * older refresh that finishes late cannot overwrite a newer one.
     */
    private var historyRequest = 0
    var profiles by mutableStateOf(emptyList<JSONObject>())
        private set
    var library by mutableStateOf(JSONObject())
        private set
    /**
     * These properties come before the init block, so they are initialised before it runs.
     * Code that init reaches synchronously, such as `restoreSession`, sees them set.
     */
    // Serializes library mutations together with the library reload that follows them.
    /**
     * Serializes library rewrites so that two refreshes cannot each replace library starting from
     * a stale copy.
     *
     * Held across each read-modify-write plus reload, so an add and a delete never interleave.
     */
    private val libraryLock = Mutex()
    var librarySaving by mutableStateOf(false)
        private set
    // ── Remote control and pairing
    var pairs by mutableStateOf(emptyList<JSONObject>())
        private set
    var pairingCode by mutableStateOf("")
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
    private val pairsLock = Mutex()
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
    var castListError by mutableStateOf(false)
        private set
    /**
     * Clamped to 0..100 and divided by 100 in init, so 50 gives a player volume of 0.5 and a
     * stored 150 gives 1.0.
     *
     * Kept separately from `volume`, which starts at 1f.
     */
    /* PLAYBACK */
    /**
     * Passed to volume() whenever a set_volume capability is computed.
     */
    private var tvPlayerVolume = prefs.getInt("tv_player_volume", 100).coerceIn(0, 100)
    /**
     * Half a second, in milliseconds; ReconnectSocketRetry doubles it up to 5 s and
     * reconnectSocketConnected resets it to 500.
     */
    internal var remoteRetryDelayMs = 500L
    // ── Remote volume
    var remoteAudio by mutableStateOf<TvVolume?>(null)
        private set
    /** Requested TV volume and the device it was requested for. */
    private var volumeRequest by mutableStateOf<Pair<String, Int>?>(null)
    /** One-line remote-control message shown by the UI. */
    var remoteFeedback by mutableStateOf("")
        private set
    var remoteStatus by mutableStateOf<String?>(null)
        private set
    var connectedToRemote by mutableStateOf(false)
        internal set
    var rutrackerConnected by mutableStateOf(rutracker.active)
        private set

    /**
     * Starts as null, so readers see nothing playing until a title is opened.
     */
    var nowPlaying by mutableStateOf<Media?>(null)
        private set
    /**
     * The tick refreshes `position` and `duration` every 300 ms while `active` is set.
     */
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
    var playerError by mutableStateOf("")
        private set
    var timerStatus by mutableStateOf<String?>(null)
        private set
    var cacheBytes by mutableStateOf(0L)
        private set
    var volume by mutableStateOf(1f)
        private set
    var autoplay by mutableStateOf(prefs.getBoolean("autoplay", true))
        private set
    /**
     * Only three rating requests can hold a permit at the same time.
     *
     * Allows at most three coroutines to hold a permit at once. A fourth `acquire` suspends until
     * one of them releases.
     */
    private val ratingRequests = Semaphore(3)
    /**
     * Up to 240 ratings entries, evicted by least recent use.
     *
     * `sizeOf` is not overridden, so each entry counts as 1 and the limit is 240 entries. Putting
     * a 241st key evicts the least recently used one.
     */
    private val ratingCache = LruCache<String, CachedRatings>(240)
    /**
     * In-flight rating requests keyed by item, so concurrent callers for one item await a single
     * request.
     *
     * Maps a key to a `Deferred` that callers can `await` for that key's rating map. A plain
     * HashMap has no locking of its own.
     *
     * Maps a key to a rating request that is still running.
     *
     * In-flight rating loads keyed by string; clearAccount cancels every entry before clearing the
     * map, so no orphaned load outlives the account.
     */
    private val pendingRatings = mutableMapOf<String, Deferred<Map<String, Double?>>>()
    /**
     * Set at the start of an in-player switch and cleared by finishEpisodeSwitch.
     */
    private var completeOnNext = false

    internal var selectedRelease: Release? = null
    internal var selectedHash = ""
    /**
     * Serialises `native.release` and `native.reserve`, so that freeing one torrent and reserving
     * space for another cannot interleave.
     *
     * Four separate Mutexes, so holding one never blocks work guarded by another.
     *
     * In startFile this lock serializes resolveOrigin lookups.
     */
    internal val engine = Mutex()
    /**
     * Taken inside cloudUpdates while history is read, so the lock order is always cloudUpdates,
     * then checkpoints.
     *
     * Guards only the local store writes.
     *
     * Lets only one checkpointTask run at a time across concurrent link operations.
     */
    private val checkpoints = Mutex()
    /**
     * Held for a whole launched save, so saves run one at a time in the order they queue.
     */
    private val cloudUpdates = Mutex()
    private val preferenceWrites = Mutex()
    /**
     * Start of the current stall, or null when playback is not stalled. Only the first buffering
     * state of a stall sets it, so its length is measured from the start.
     */
    private var rebufferStarted: Long? = null
    /**
     * Set once the ended state has been handled. It keeps that branch from running twice and stops
     * the pause-triggered checkpoint after the end.
     *
     * Read when leaving an episode: only an unfinished one is marked complete on the next switch.
     */
    private var finished = false
    /**
     * Measurements for the current attempt; reportAttempt does nothing while this is null.
     */
    private var metrics: AttemptMetrics? = null

    /**
     * The selection now on screen. While it is null, the tick skips all work and the stall and
     * end-of-playback handling in the listeners is off.
     *
     * Current playback selection; audioOptions reads its release and audioPreferenceKey reads its
     * media.
     *
     * The open stream's selection; null means nothing is loaded, so seek does nothing and retry
     * falls back to nowPlaying.
     */
    /** The item currently open in player/details. */
    internal var active: PlaySelection? = null
    private var activePreferences: JSONObject? = null
    /**
     * Media id whose audio was already chosen or restored; restoreSeriesAudio skips it, so a
     * manual choice is never overwritten by a restore.
     */
    private var audioSelectionApplied: String? = null
    /**
     * Replaced on every successful pick; advanceAutomatic receives the same instance that is
     * stored here.
     */
    internal var automaticPlay: AutomaticPlay? = null
    private var castSync: Job? = null
    private var currentPlayId: String? = null
    /**
     * Compared with `localVersion` on the first frame; `finishEpisodeSwitch` only runs when they
     * are equal.
     */
    private var episodePlaybackVersion: Long? = null
    /**
     * Becomes true on the first rendered frame whose media id matches `localVersion`. Stall timing
     * and end handling wait for it. Until it is set, a player error goes to the next automatic
     * variant instead of showing a message.
     *
     * Gates coverage sampling, and its absence marks the attempt as failed when playback closes.
     */
    internal var firstFrame = false
    /**
     * Time stamps from `elapsedRealtime`. The tick moves `lastLocal` itself, but it only reads
     * `lastRemoteState` and `lastSync`.
     */
    private var lastLocal = 0L
    private var lastRemoteState = 0L
    private var lastSync = 0L
    /**
     * Rendered as a string and compared with `mediaItem.mediaId`, so a frame or reservation from
     * an older variant is ignored.
     *
     * Its decimal string must equal the current media item id for restoreSeriesAudio to act.
     *
     * Incremented each time the player is stopped and active is cleared.
     *
     * Incremented once per started file; startFile captures it before suspending and abandons the
     * start if it changed meanwhile.
     */
    // Incremented on each close; compared with the id of the current media item.
    /**
     * Compared as a string with the player's mediaId: with 3 here, only an item whose mediaId is
     * "3" is checkpointed.
     */
    private var localVersion = 0L
    /**
     * Stops `nextEpisode` from being called more than once from the ended state.
     */
    private var nextRequested = false
    private var openedMediaCard: String? = null
    /**
     * Holds the latest presence refresh, so a new one starts only after that job has ended.
     */
    private var pairRefresh: Job? = null
    internal var pairSelectionId: String? = null
    private var pairSelectionJob: Job? = null
    private var pairingCodeExpiry: Job? = null
    /**
     * Set from elapsedRealtime after a successful load only, so a failed load is retried on the
     * next call; null means the next call always loads.
     */
    private var popularCheckedAt: Long? = null
    private var releaseMedia: Media? = null
    /**
     * Counter that cancelRelease increments; jobs compare their captured copy with it to tell
     * whether they are still the latest request.
     */
    var releaseRequest: Long = 0
    private var remoteMediaJob: Job? = null
    private var remoteMediaKey: Pair<String, String>? = null
    /**
     * Set to thirty seconds past SystemClock.elapsedRealtime once the device accepts a command.
     */
    private var remoteOpeningUntil = 0L
    private var seriesCheckedAt: Long? = null
    /* SOCKET */
    internal var socket: WebSocket? = null
    internal var socketGeneration = 0L
    internal var socketRetry: Job? = null
    private var startupTimeout: Job? = null
    /**
     * When set, reaching the end of the episode stops the timer and pauses instead of going to the
     * next episode.
     */
    private var timerEpisode = false
    /**
     * Deadline on the elapsedRealtime clock; null when no timer is set or the timer runs to the
     * end of the episode.
     */
    private var timerUntil: Long? = null
    /**
     * Base time for the startup time passed to `observeStartup` on the first frame.
     */
    private var variantStarted = 0L
    var verifiedPublicHash: String? = null
    private var volumeJob: Job? = null

    /**
     * Last query per browse screen, saved by go on leaving a screen and reloaded on entering it; a
     * screen never visited gets an empty query.
     */
    private val browseQueries: MutableMap<Screen, String> = mutableMapOf()
    /**
     * A ShelfCache (an LruCache of 8 shelves), so putting a shelf past that evicts the least
     * recently used one.
     */
    private val shelves = ShelfCache()
    /**
     * Keeps at most 200 entries and evicts the least recently used key when a new one is added
     * past that.
     *
     * Caches a pair of Ints per string key.
     */
    val catalogPositions = LruCache<String, Pair<Int, Int>>(200)
    var catalogResume by mutableIntStateOf(0)
        private set
    /**
     * Keeps at most 12 cached searches, evicted by least recent use.
     */
    private val searchResults = LruCache<String, CachedSearch>(12)
    var openedPlaylist by mutableStateOf<String?>(null)
        private set
    var returnToCollection by mutableStateOf<String?>(null)
        private set
    var returnToMediaCard by mutableStateOf<String?>(null)
        private set
    /**
     * Set only when a card is opened from outside the media, files or player screens, so moving
     * between cards keeps the first entry point.
     */
    private var previousScreen = Screen.HOME
    /**
     * Set only when entering REMOTE from another screen, so repeated REMOTE navigations keep the
     * first origin.
     */
    private var remoteOrigin = Screen.HOME
    /**
     * Passed to liftAudioName when naming audio tracks; a non-null result replaces the track's own
     * label.
     */
    private var activeLiftAudioNames: Map<Int, String> = emptyMap()
    /**
     * Each checkpoint call captures this object, so replacing it later leaves queued saves on the
     * old one.
     */
    private var playbackSync = PlaybackSync(null)
    private var switchingEpisode by mutableStateOf(false)
    private var returnAfterPlayback = Screen.SEARCH

    /**
     * Starts at HOME, so readers always have a screen.
     */
    var screen by mutableStateOf(Screen.HOME)
        private set
    var query by mutableStateOf("")
        private set
    var busy by mutableStateOf(false)
        internal set
    var note by mutableStateOf("")
        internal set

    /*
     * Holds one ExoPlayer together with the Compose-observable state that screens read for browsing,
     * search, details, accounts, pairing, remote control and local playback. The init block attaches
     * player listeners that track the first rendered frame, stalls, the end of an episode and errors.
     * It also starts three coroutines: a one-off read of the cache size, a library sync every three
     * minutes and a 300 ms playback tick. `localVersion` ties asynchronous work to the current
     * variant: a first frame only counts when the media id equals it, and space-reservation results
     * are dropped if it changed meanwhile. Calls into `native` go through the `engine` mutex, so
     * releasing and reserving for a torrent never overlap.
     */
    /**
     * Listener callbacks and `viewModelScope` coroutines all update the fields above; `viewModelScope`
     * runs on the main dispatcher, so a coroutine only gives way to other code at its suspension
     * points.
     */

    init {
        // Applies the stored TV volume before any listener is attached.
        player.volume = tvPlayerVolume / 100f
        player.addListener(object : Player.Listener {
            override fun onTracksChanged(tracks: Tracks) {
                restoreSeriesAudio(tracks)
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // Mirrors the play request, which stays true during a stall even while `playing`
                // is false.
                playRequested = playWhenReady
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Runs before `playing` is overwritten, so the field still holds the previous
                // state during this call.
                sampleCoverage(playing = isPlaying)
                playing = isPlaying
                metrics?.playing(isPlaying, SystemClock.elapsedRealtime())
                // A pause saves a checkpoint. When the player has ended, the ended branch saves it
                // instead, so it is not written twice.
                if (!isPlaying && !finished && player.playbackState != Player.STATE_ENDED) {
                    checkpoint()
                }
            }

            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int,
            ) {
                // The old position is closed as not playing, then the new one is opened with the
                // current play state and the third flag set.
                sampleCoverage(oldPosition.positionMs, false)
                sampleCoverage(newPosition.positionMs, player.isPlaying, true)
            }

            override fun onEvents(player: Player, events: Player.Events) {
                // Sends the state once per batch of events, even when both play flags changed in
                // it.
                if (events.containsAny(Player.EVENT_PLAY_WHEN_READY_CHANGED, Player.EVENT_IS_PLAYING_CHANGED)) {
                    sendState()
                }
            }

            override fun onPlaybackStateChanged(state: Int) {
                buffering = state == Player.STATE_BUFFERING
                if (active != null && firstFrame) {
                    // A stall only counts after the first frame and while play is requested; a
                    // buffering state caused by a paused seek starts no timer.
                    if (buffering && player.playWhenReady && rebufferStarted == null) {
                        rebufferStarted = SystemClock.elapsedRealtime()
                    } else if (state == Player.STATE_READY) {
                        // Example: a 2,000 ms stall adds 2,000 to `bufferedMs` and gives
                        // `observeStartup` the current estimate plus 6,000. A 900 ms stall only
                        // adds to `bufferedMs`.
                        rebufferStarted?.let { started ->
                            val stalled = SystemClock.elapsedRealtime() - started
                            metrics?.let { it.bufferedMs += stalled }
                            // Долгая подгрузка посреди просмотра ухудшает оценку старта этой раздачи
                            if (stalled >= 1000L) {
                                active?.release?.let { release ->
                                    observeStartup(release, startupEstimate(release) + stalled * 3L)
                                }
                            }
                            // This reads the clock again, so the logged value can be slightly
                            // larger than `stalled`.
                            Log.i(
                                "LanladexPlayback",
                                "rebuffer_ms=${SystemClock.elapsedRealtime() - started} position_ms=${player.currentPosition}",
                            )
                        }
                        // Also cleared when READY arrives with no stall running, so the next stall
                        // always starts from null.
                        rebufferStarted = null
                    }
                }
                // Handles the end only once, and only for a variant that has shown a frame.
                if (state == Player.STATE_ENDED && active != null && firstFrame && !finished) {
                    finished = true
                    checkpoint()
                    // Captured before the launch, so the coroutine releases the torrent that ended
                    // even if `active` changes before it runs.
                    val torrent = active?.takeIf { it.release.isTorrent }
                    viewModelScope.launch {
                        if (torrent != null) completePlayback(this@LanladexModel, torrent)
                    }
                    if (timerEpisode) {
                        stopTimer()
                        player.pause()
                        return
                    }
                    // `nextRequested` keeps a repeated ended state from asking for a second
                    // episode.
                    if (autoplay && !nextRequested) {
                        nextRequested = true
                        Log.d("LanladexPlayback", "autoplay_next_episode")
                        nextEpisode()
                    }
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                Log.w("LanladexPlayback", "player_error=${error.errorCodeName}")
                // `true` marks this attempt report as failed, as opposed to the call without it on
                // the first frame.
                reportAttempt(true)
                val play = automaticPlay
                // До первого кадра пробуем следующий вариант из автоматического выбора
                if (!firstFrame && play != null) {
                    viewModelScope.launch { tryNext(play) }
                    return
                }
                playerError = "Не удалось продолжить просмотр. Повторите или выберите другую версию."
            }
        })
        player.addAnalyticsListener(object : AnalyticsListener {
            override fun onRenderedFirstFrame(
                eventTime: AnalyticsListener.EventTime,
                output: Any,
                renderTimeMs: Long,
            ) {
                val selection = active ?: return
                val timeline = eventTime.timeline
                // Checks the window index against the event's own timeline before reading the
                // window.
                if (eventTime.windowIndex !in 0 until timeline.windowCount) return
                val mediaId = timeline.getWindow(eventTime.windowIndex, Timeline.Window()).mediaItem.mediaId
                // Первый кадр засчитывается только текущему варианту
                if (mediaId != localVersion.toString() || firstFrame) return
                firstFrame = true
                // An episode switch only finishes when the variant that started it renders.
                if (episodePlaybackVersion == localVersion) finishEpisodeSwitch()
                // Remembers the source only when `sourceKey` returns a value for this hash and
                // file index.
                selection.release.sourceKey(selection.hash, selection.file.index)?.let { source ->
                    rememberPlayback(selection.media, JSONObject().put("type", "source").put("source", source))
                }
                observeStartup(selection.release, SystemClock.elapsedRealtime() - variantStarted)
                Log.i(
                    "LanladexPlayback",
                    "first_frame transport=${selection.release.transport} position_ms=${player.currentPosition}" +
                        " audio=${player.audioFormat?.language} height=${player.videoFormat?.height}",
                )
                // Measured from the metrics start, while the value passed to `observeStartup`
                // above is measured from `variantStarted`.
                metrics?.let { it.firstFrameMs = SystemClock.elapsedRealtime() - it.started }
                reportAttempt()
                // After this, errors no longer move on to another variant, because `firstFrame` is
                // now set.
                stopAutomatic()
                checkpoint()
            }

            override fun onDroppedVideoFrames(
                eventTime: AnalyticsListener.EventTime,
                droppedFrames: Int,
                elapsedMs: Long,
            ) {
                Log.i("LanladexPlayback", "dropped_frames=$droppedFrames interval_ms=$elapsedMs")
            }
        })
        restoreSession()
        viewModelScope.launch {
            // Reads the cache size on the IO dispatcher; if it fails, `cacheBytes` keeps its
            // previous value.
            runCatching { withContext(Dispatchers.IO) { native.cacheBytes() } }
                .onSuccess { cacheBytes = it }
        }
        // Раз в три минуты сверять библиотеку вошедшего пользователя
        viewModelScope.launch {
            // The first sync happens three minutes after start-up and is skipped while logged out.
            while (isActive) {
                delay(180_000L)
                if (loggedIn) refreshLibrary()
            }
        }
        // Позиция, таймер сна и место под торрент обновляются каждые 300 мс
        viewModelScope.launch {
            while (isActive) {
                delay(300L)
                if (active == null) continue
                // Negative positions become 0.
                position = player.currentPosition.coerceAtLeast(0L)
                sampleCoverage()
                // An unknown (`TIME_UNSET`) or non-positive duration is shown as 0.
                duration = player.duration.takeIf { it != C.TIME_UNSET && it > 0L } ?: 0L
                val now = SystemClock.elapsedRealtime()
                if (now - lastRemoteState >= 4000L) sendState()
                timerUntil?.let { until ->
                    val left = until - now
                    if (left <= 0L) {
                        stopTimer()
                        player.pause()
                        checkpoint()
                    } else {
                        // Minutes are rounded up: 1 ms left shows 1 min, 60,000 ms shows 1 min,
                        // and 60,001 ms shows 2 min.
                        timerStatus = "Таймер: ${(left + 59_999L) / 60_000L} мин"
                    }
                }
                // Saves a checkpoint at most every 4 s while playing, and asks for a sync once 12
                // s have passed since `lastSync`.
                if (playing && now - lastLocal >= 4000L) {
                    lastLocal = now
                    checkpoint(sync = now - lastSync >= 12_000L)
                    val selection = active
                    if (selection != null && selection.release.isTorrent) {
                        // The version is captured before waiting for the lock, checked again once
                        // it is held and once more after the reservation. A result for a variant
                        // that was replaced meanwhile never changes `cacheBytes` or closes the new
                        // playback.
                        val version = localVersion
                        // Position and duration are shifted by the release's `startMs` before they
                        // reach `reserve`, e.g. start 30,000 and position 5,000 give 35,000.
                        val start = selection.release.startMs
                        val positionMs = position + start
                        val durationMs = duration + start
                        val buffered = player.totalBufferedDuration
                        val result = engine.withLock {
                            if (localVersion != version) {
                                null
                            } else {
                                withContext(Dispatchers.IO) {
                                    readStreamBuffer(this@LanladexModel, durationMs, positionMs, buffered)
                                }
                            }
                        }
                        if (localVersion == version && result != null) {
                            result.onSuccess { cacheBytes = it }.onFailure { error ->
                                playerError = error.message ?: "Не хватает места для видео."
                                // A failed reservation ends playback, showing the error's message
                                // or a fallback text.
                                closePlayback()
                            }
                        }
                    }
                }
            }
        }
    }

    /*
     * Holds the app's shared UI state as Compose state, so screens recompose when the model changes
     * it, and routes screen, search, catalog and playback data through one view model. Accounts,
     * UpdateCoordinator, Rutracker and an ExoPlayer are created with the model and live as long as it
     * does. The source policy ties accounts and RuTracker together: account events refresh
     * publicSources through a throttled, mutex-guarded server call, and enabledSources merges that set
     * with RuTracker only while its client is active. Video preferences are read from the "lanladex"
     * preferences at construction and written back on every change.
     */
    /**
     * Null while no edition change is pending; a release without an edition label falls back to a
     * fixed wording.
     */
    val editionPrompt: String? get() = editionChange?.let { "Выбран «${it.pick.release.editionLabel ?: "другой монтаж"}». Сохранённая позиция — ${timeLabel(it.position)}." }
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
    fun updateVideoPreferences(height: Int, language: String) {
        maxVideoHeight = height
        audioLanguage = language
        // apply writes in the background, while the state fields above change at once.
        prefs.edit().putInt("maxVideoHeight", height).putString("audioLanguage", language).apply()
    }

    internal fun canSearchRutracker() = rutracker.active
    /**
     * RuTracker joins the server's list only while its client is active, so a disconnect removes
     * it without a new server call.
     */
    private fun enabledSources() = if (canSearchRutracker()) publicSources + "RuTracker.org" else publicSources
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

    /*
     * Keeps a view model's Compose-observable state for accounts, pairing, remote playback, volume and
     * local playback, with public reads and mostly private writes so only this class changes it.
     * Getters such as the playback pair, TV online state and cast target are recomputed on each read
     * from the pair list, the selected pair id, the connection flag and the remote playback state.
     * Changing the playback TV goes through setPlaybackDevice, which saves the choice, clears state
     * tied to the old TV and then starts syncing. Audio track choices are built from Media3 track
     * groups, and preference keys and paths are scoped to the current profile.
     */
    // Observable state for accounts, pairing, remote playback, volume and playback
    // progress, plus the values derived from it: the active pair, audio track
    // options and preference keys.
    /**
     * Read from accounts on every access rather than held as Compose state.
     */
    val canRestoreSession get() = accounts.connected

    /** The requested volume while one is pending, else the level the TV reported. */
    val displayedTvVolume: Int?
        get() = volumeRequest?.second ?: remoteAudio?.level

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

    /*
     * Holds navigation and audio-track state in an Android view model that owns one ExoPlayer. An
     * audio choice flows from chooseAudio into local SharedPreferences, the player's track selection
     * and a serialized server PUT through rememberPlayback. restoreSeriesAudio later reapplies a
     * stored choice at most once per media item, preferring the server value over the local one.
     * Navigation goes through go, which tears down media and file-list work when leaving those
     * screens, swaps per-screen queries and refreshes the destination. back maps each screen to its
     * predecessor through fields that start at non-null screens, so back can always read them.
     */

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

    /*
     * Keeps search, catalog and rating state for a screen in a view model, backed by LRU caches that
     * must be assigned before any method runs. Editing the query cancels earlier work and shows
     * remembered items at once. After a half-second pause it fetches fresh suggestions, unless the
     * remembered ones are under two minutes old. Rating lookups check the cache first, then share one
     * lazy request per item, gated by a semaphore, and write the result back to the cache.
     */

    fun editQuery(value: String, refresh: Boolean) {
        // Unchanged text is ignored unless refresh is set, and text over 160 characters is dropped
        // without touching any state.
        if (!refresh && value == query || value.length > 160) return
        query = value
        searchJob?.cancel()
        suggestionJob?.cancel()
        searching = false
        suggesting = false
        searchMessage = ""
        // A refresh keeps the current release results, while a new query clears them.
        if (!refresh) searchReleases = emptyList()
        val text = value.trim()
        val remembered = searchResults.get(text)
        catalog = remembered?.items.orEmpty()
        // Trimmed text shorter than two characters shows only remembered items and never reaches
        // the network.
        if (text.length < 2) return
        if (remembered != null &&
            elapsedRealtime() - remembered.checkedAt < SUGGESTION_TTL
        ) {
            if (catalog.isEmpty()) searchMessage = CATALOG_EMPTY
            return
        }
        suggesting = true
        suggestionJob =
            viewModelScope.launch {
                delay(500)
                try {
                    val items = catalogSearch(text)
                    // Items are kept only if this job is still active and the trimmed query still
                    // matches, so a slow reply cannot overwrite a newer query's items.
                    if (isActive && query.trim() == text) {
                        catalog = items
                        if (items.isEmpty()) searchMessage = CATALOG_EMPTY
                    }
                } catch (_: IOException) {
                    // On an IOException, items already shown stay, and the message appears only
                    // when nothing is shown.
                    if (catalog.isEmpty()) {
                        searchMessage = CATALOG_UNAVAILABLE
                    }
                } finally {
                    // A cancelled job leaves the flag to the job that replaced it.
                    if (isActive) suggesting = false
                }
            }
    }
    suspend fun catalogCategories(): List<CatalogCategory> {
        categoryList?.let { return it }
        val categories =
            accounts.public("/v1/catalog/categories").array().map {
                CatalogCategory.parse(it)
            }
        // An empty list is not cached, so the next call asks again.
        if (categories.isNotEmpty()) categoryList = categories
        return categories
    }
    @Suppress("ReturnCount")
    fun cachedRatings(item: String): Map<String, Double?>? {
        val remembered = ratingCache.get(item)?.takeIf { it.freshAt(elapsedRealtime()) }
        if (remembered != null) {
            return remembered.values
        }
        return null
    }
    @Suppress("TooGenericExceptionCaught")
    suspend fun liveRatings(item: String): Map<String, Double?> {
        cachedRatings(item)?.let { return it }
        val request =
            pendingRatings[item] ?: viewModelScope.async(start = CoroutineStart.LAZY) {
                try {
                    ratingRequests.withPermit {
                        try {
                            val response = accounts.call("/v1/catalog/ratings/$item") as? JSONObject
                            parseRatings(response?.optJSONObject("ratings"))
                        } catch (_: IOException) {
                            // A failed call yields an empty map, which is cached like a real
                            // answer.
                            emptyMap()
                        }
                    }.also { values ->
                        if (isActive) {
                            ratingCache.put(
                                item,
                                CachedRatings(values, elapsedRealtime()),
                            )
                        }
                    }
                } finally {
                    // Only drop the entry if it still belongs to this request.
                    if (pendingRatings[item] == coroutineContext[Job]) {
                        pendingRatings.remove(item)
                    }
                }
            }.also { pendingRatings[item] = it }
        return request.await()
    }

    // Returns the cached shelf for the key, if there is one.
    fun cachedShelf(key: CatalogShelfKey): CachedShelf? = shelves.get(key)

    /*
     * Loads catalog shelves and search results through `accounts` and caches each result in an LRU
     * cache, stamped with `SystemClock.elapsedRealtime()`. `loadShelf` pages through `browseShelf`,
     * which encodes the filters into a query string. On a 404, `browseShelf` falls back to the popular
     * list and filters it locally. `accounts` and both caches are created at construction, so they
     * are set before any load runs.
     */

    suspend fun loadShelf(key: CatalogShelfKey, offset: Int): CatalogPage {
        val shelf = shelves[key]
        val fetched = browseShelf(key.kind, key.category, key.genre, key.newest, offset)
        // Offset 0 replaces the cached items, while any other offset appends the fetched page to
        // the cached items.
        val items = if (offset == 0) fetched.items.toMutableList() else (shelf?.page?.items.orEmpty() + fetched.items).toMutableList()
        // Example: if 40 items were cached and offset is 0, the target is 40; for any nonzero
        // offset the target is 0 and no extra pages are fetched.
        var next = fetched.nextOffset; val target = if (offset == 0) shelf?.page?.items?.size ?: 0 else 0
        // On a refresh from the start, keep paging until as many items as were cached before are loaded
        // again; stop as soon as the cursor no longer moves forward.
        while (next != null && items.size < target) {
            val current: Int = next
            val advanced = browseShelf(key.kind, key.category, key.genre, key.newest, current)
            items += advanced.items
            // A cursor that fails to move forward becomes null, which ends the loop and marks the
            // shelf as having no further pages.
            next = advanced.nextOffset?.takeIf { it > current }
        }
        // Items with the same identity keep only their first occurrence.
        val page = CatalogPage(items.distinctBy { it.identity }, next)
        shelves.put(key, CachedShelf(page, SystemClock.elapsedRealtime()))
        return page
    }

    suspend fun browseShelf(kind: String?, category: String?, genre: String?, newest: Boolean, offset: Int): CatalogPage {
        // Null filters are dropped and offset is always sent, so kind "film", newest true and
        // offset 20 give "kind=film&sort=newest&offset=20".
        val query = listOf("kind" to kind, "category" to category, "genre" to genre, "sort" to if (newest) "newest" else null, "offset" to "$offset")
            .mapNotNull { (key, value) -> value?.let { "$key=${URLEncoder.encode(it, Charsets.UTF_8.name())}" } }
            .joinToString("&")
        try {
            val payload = accounts.call("/v1/catalog/browse?$query") as JSONObject
            return withContext(Dispatchers.Default) { browseShelfPage(payload) }
        }
        catch (problem: ApiFailure) { if (problem.status != 404) throw problem }
        // On 404, fall back to the popular list and filter it locally; it has no further pages.
        val popularSearch = category ?: genre
        // Category takes precedence over genre, and kind goes to the server only when neither is
        // given.
        val explicitKind = if (popularSearch == null && kind != null) "?kind=$kind" else ""
        val popularQuery = popularSearch?.let { "?category=${URLEncoder.encode(it, Charsets.UTF_8.name())}" } ?: explicitKind
        val popularItems = array(accounts.call("/v1/catalog/popular$popularQuery"))
            .map { Media.parse(it) }
            .filter { (kind == null || it.kind == kind) && it.inCategory(category ?: "all") && it.inCategory(genre ?: "all") }
        return CatalogPage(if (newest) popularItems.sortedByDescending { it.year } else popularItems, null)
    }

    internal suspend fun catalogSearch(text: String): List<Media> {
        val payload = accounts.public("/v1/catalog/search?q=${URLEncoder.encode(text, Charsets.UTF_8.name())}")
        val mediaItems = array(payload).map { Media.parse(it) }.distinctBy { it.identity }
        // Results are cached under the raw, unencoded search text.
        searchResults.put(text, CachedSearch(mediaItems, SystemClock.elapsedRealtime()))
        return mediaItems
    }

    /*
     * Drives search, title cards and resuming from history for the app's screens. search starts one
     * coroutine that runs a catalog lookup alongside a release search across providers, then sets a
     * status message from both results. title resets the card state, switches to the media screen and,
     * for TV, starts a details job. Each job is kept in a field so that a new request cancels the
     * earlier one first. accounts and providers are created at construction, so they are set before
     * any of these methods run.
     */

    fun search(includeReleases: Boolean) {
        val text = query.trim()
        if (text.isBlank()) return
        searchJob?.cancel()
        suggestionJob?.cancel()
        suggesting = false
        searchReleases = emptyList()
        searchJob = viewModelScope.launch {
            searching = true
            searchMessage = ""
            // metadataLookup receives this flag, and it is read only after the lookup has been
            // awaited.
            val metadataNeedsRetry = Ref.BooleanRef()
            val metadata = async { metadataLookup(text, metadataNeedsRetry) }
            try {
                // Without releases, a catalog hit for the query ends the search early.
                if (!includeReleases) {
                    metadata.await()
                    if (catalog.any { it.matchesSearchName(text) }) return@launch
                }
                refreshSourcePolicy()
                // The returned list names the sources that failed, and a non-empty list means at
                // least one source was unavailable.
                val failedSources = providers.search(text, enabledSources(), ::publishSearchReleases)
                updateRutrackerAvailability()
                // The lookup is awaited here too because the includeReleases path skipped the
                // earlier await.
                metadata.await()
                // The branches are checked in order, so with no results at all a source failure is
                // reported ahead of a catalog retry.
                searchMessage = (
                    when {
                        searchReleases.isEmpty() && catalog.isEmpty() && failedSources.isNotEmpty() -> "Источники недоступны: ${failedSources.joinToString()}."
                        searchReleases.isEmpty() && catalog.isEmpty() && metadataNeedsRetry.element -> "Каталог временно недоступен."
                        searchReleases.isEmpty() && catalog.isEmpty() -> "По запросу ничего не найдено."
                        failedSources.isNotEmpty() -> "Часть источников недоступна."
                        else -> ""
                    }
                )
            } finally {
                // A cancelled search leaves the flag alone, because the search that cancelled it
                // has already set searching to true.
                if (isActive) {
                    searching = false
                }
            }
        }
    }

    suspend fun cardDetails(mediaId: String): JSONObject =
        accounts.call("/v1/media/$mediaId/details") as JSONObject

    suspend fun liftSource(mediaId: String): LiftSource? =
        LiftSource.parse((accounts.call("/v1/media/$mediaId/lift") as JSONObject).optJSONObject("lift"))

    /**
     * Only the first row with progress in the series counts. If that row is watched, null is
     * returned and later rows are not checked.
     */
    fun resumeRow(show: Media): History? {
        val matching = historyRows.firstOrNull { row ->
            (row.watched || row.position > 0) && row.media.belongsToSeries(show)
        }
        return matching?.takeIf { !it.watched }
    }

    suspend fun watching(list: List<History>): List<History> {
        // The lambda maps a media id to its finale season and episode. An IOException, a missing
        // finale or a missing number gives null.
        return continueWatching(list) { mediaId ->
            val finale = try {
                (accounts.call("/v1/media/$mediaId/series") as? JSONObject)?.optJSONObject("finale")
            } catch (e: IOException) {
                null
            }
            finale?.let {
                val season = it.number("season")
                val episode = it.number("episode")
                if (season == null || episode == null) {
                    null
                } else {
                    season.toInt() to episode.toInt()
                }
            }
        }
    }

    fun resumeFromHome(row: History) {
        // Rows that are stale or requested from another screen are ignored.
        if (screen != Screen.HOME || !historyRows.contains(row)) {
            return
        }
        val show = row.media.parentSeries()
        // Media with no parent series opens and plays at once. An episode opens its series card
        // with the episode as the resume target.
        if (show == null) {
            title(row.media)
            play(row.media)
            return
        }
        title(show, row.media)
    }

    fun title(media: Media, resume: Media? = null) {
        if (screen != Screen.MEDIA && screen != Screen.FILES && screen != Screen.PLAYER) {
            previousScreen = screen
            openedMediaCard = media.identity
        }
        detailsJob?.cancel()
        trailerJob?.cancel()
        details = media
        trailerUrl = null
        releases = emptyList()
        episodes = emptyList()
        selectedEpisode = null
        go(Screen.MEDIA)
        loadTrailer(media)
        if (media.kind == "tv") {
            // The season comes from the resume row, or 1 when there is none.
            activeSeason = resumeRow(media)?.media?.season ?: 1
            seasonNumbers = emptyList()
            detailsJob = viewModelScope.launch { titleDetails(media, resume) }
        }
    }

    /*
     * Loads a title's trailer link, the popular movie catalog and the popular series, and picks which
     * release versions of a title can be played. The two catalog loaders each run in a job, keep their
     * own timestamp and skip a call while their job is still active or their last success is under 45
     * minutes old, unless forced. Each popular movie is paired with its first catalog release or an
     * archive release. Version picking filters releases down to the enabled sources.
     */
    // Loading the trailer, the popular catalog and the popular series, and picking the release
    // versions for a title.

    internal fun loadTrailer(media: Media) {
        // The last colon segment must parse as an Int, as "tmdb:movie:603" gives 603; otherwise
        // this returns early and leaves the current trailerUrl in place.
        val externalId = media.id.substringAfterLast(':').toIntOrNull() ?: return
        if (media.source !in setOf("kp", "tmdb") || media.kind !in setOf("movie", "tv")) return
        // Cancelling first stops a slower reply for an earlier title from overwriting trailerUrl
        // for this one.
        trailerJob?.cancel()
        trailerUrl = null
        trailerJob = viewModelScope.launch {
            try {
                // On IOException trailerUrl stays null, since it was cleared before launching.
                trailerUrl = (accounts.public("/v1/catalog/trailer/${media.source}/${media.kind}/$externalId") as JSONObject).text("url")
            } catch (_: IOException) {
            }
        }
    }

    fun loadPopular(force: Boolean = false) {
        // Series use their own job and timer, so they refresh even when the movie load below is
        // skipped.
        loadPopularSeries(force)
        if (!loggedIn || popularJob?.isActive == true) return
        // Unless forced, refresh at most every 45 minutes.
        if (!force && popularCheckedAt?.let { SystemClock.elapsedRealtime() - it < 45 * 60_000L } == true) return
        popularJob = work {
            popularLoading = true
            popularMessage = ""
            try {
                val json = accounts.call("/v1/catalog/popular") as JSONObject
                // Parsing runs on the Default dispatcher, away from the caller's thread.
                val candidates = withContext(Dispatchers.Default) { json.popularCandidates() }
                popular = candidates.map { it to (it.catalogReleases.firstOrNull() ?: archiveVersion(it)) }
                popularCheckedAt = SystemClock.elapsedRealtime()
                if (candidates.isEmpty()) popularMessage = "Пока нет фильмов с доступными версиями."
            } catch (failure: ApiFailure) {
                // A 401 is rethrown out of the job instead of becoming a message; other API
                // failures only set the text.
                if (failure.status == 401) throw failure
                popularMessage = "Витрина временно недоступна."
            } catch (_: IOException) {
                popularMessage = "Не удалось загрузить витрину."
            } finally {
                popularLoading = false
            }
        }
    }

    private fun loadPopularSeries(force: Boolean) {
        if (!loggedIn || seriesJob?.isActive == true) return
        if (!force && seriesCheckedAt?.let { SystemClock.elapsedRealtime() - it < 45 * 60_000L } == true) return
        seriesJob = work {
            seriesLoading = true
            try {
                val json = accounts.call("/v1/catalog/popular?kind=tv") as JSONObject
                popularSeries = withContext(Dispatchers.Default) { json.popularSeriesCandidates() }
                seriesCheckedAt = SystemClock.elapsedRealtime()
            } catch (failure: ApiFailure) {
                if (failure.status == 401) throw failure
            } catch (_: IOException) {
            } finally {
                seriesLoading = false
            }
        }
    }

    /**
     * Only ids with the "archive:movie:" prefix qualify, and only while "Internet Archive" is
     * among publicSources; the rest of the id is passed on.
     */
    private fun archiveVersion(media: Media) = media.takeIf { it.id.startsWith("archive:movie:") && "Internet Archive" in publicSources }
        ?.let { archiveRelease(it.id.removePrefix("archive:movie:"), it.titleWithYear) }

    /**
     * With no catalog releases, the copy stored in popular under the same id is used. The archive
     * version is appended last, and distinctBy keeps the first of any repeated id.
     */
    private fun readyVersions(media: Media): List<Release> = (media.catalogReleases.ifEmpty { popular.firstOrNull { it.first.id == media.id }?.first?.catalogReleases.orEmpty() } + listOfNotNull(archiveVersion(media)))
        .mapNotNull { enabledRelease(it) }.distinctBy { it.id }

    internal fun enabledRelease(release: Release): Release? {
        // A release survives only if one of its providers is enabled and, when it has a
        // locatorProvider, that one is enabled too; the copy keeps just the enabled providers.
        val enabled = release.providers.intersect(enabledSources())
        val provider = release.locatorProvider
        return release.takeIf { enabled.isNotEmpty() && (provider == null || provider in enabled) }?.copy(providers = enabled)
    }

    /**
     * Catalog releases come before the archive one, so they win when both pass the filter.
     */
    fun bestVersion(media: Media) = readyVersions(media).firstOrNull()

    /*
     * Gathers the playable releases for a title from several backend sources at once, and loads the
     * episodes of a season for the media screen. variantLookup runs the Lift and Lampac lookups
     * concurrently with serverOptions. season clears the episode and release
     * state. It then rebuilds the season from watch history, or loads it through loadSeason in a
     * cancellable job kept in detailsJob. Most network failures arrive as IOException and only drop
     * the affected source.
     */

    fun season(number: Int, resume: Media? = null) {
        val details = this.details ?: return
        // Season numbers outside 0..250 are ignored and leave the current state untouched.
        if (number < 0 || number >= 251) return
        activeSeason = number
        // Cancelling first keeps a slower earlier load from writing its episodes after this reset.
        detailsJob?.cancel()
        episodes = emptyList()
        selectedEpisode = null
        releases = emptyList()
        // An id such as "tmdb:1399" gives series 1399; an id whose last part is not a number falls
        // back to the history path.
        val series = details.id.substringAfterLast(':').toIntOrNull()
        if (series == null) {
            // Without a catalog id the season is built from the episodes in the watch history.
            episodes = historyRows.map { it.media }
                .filter { details.mediaId != null && it.seriesMediaId == details.mediaId && it.season == number }
                .sortedBy { it.episode }
            note = "Каталог сезонов недоступен."
            resume?.let { selection ->
                if (selection.belongsToSeries(details)) {
                    play(selection)
                }
            }
            return
        }
        detailsJob = viewModelScope.launch {
            busy = true
            try {
                episodes = loadSeason(details, series, number)
                note = if (episodes.isEmpty()) "В сезоне пока нет серий." else ""
            } catch (_: IOException) {
                note = "Не удалось загрузить сезон."
            } finally {
                // A cancelled job leaves busy as it is, so it does not clear the flag for a load
                // that replaced it.
                if (isActive) busy = false
            }
            // Autoplay happens only if this load survived and the same title is still open on the
            // media screen; the loaded episode matching resume is preferred over the passed
            // object.
            if (isActive && screen == Screen.MEDIA && this@LanladexModel.details == details) {
                resume?.takeIf { media -> media.belongsToSeries(details) }?.let { media ->
                    play(episodes.firstOrNull { it.matches(media) } ?: media)
                }
            }
        }
    }

    /**
     * TMDB shows use the tv catalog path, while other sources put their source name in the path.
     * For season 1, episode 5 of a show whose original is "Show", the query is "Show S01E05".
     */
    private suspend fun loadSeason(show: Media, seriesId: Int, season: Int): List<Media> =
        array(accounts.public(if (show.source == "tmdb") "/v1/catalog/tv/$seriesId/seasons/$season" else "/v1/catalog/series/${show.source}/$seriesId/seasons/$season"))
            .map { response ->
                val episode = response.getInt("episode")
                Media(
                    id = response.getString("id"),
                    title = "${show.title} · ${response.getString("title")}",
                    query = "${show.original ?: show.query} S${season.toString().padStart(2, '0')}E${episode.toString().padStart(2, '0')}",
                    year = show.year,
                    poster = show.poster,
                    kind = "episode",
                    series = response.optInt("series_id", seriesId),
                    season = season,
                    episode = episode,
                    mediaId = text(response, "media_id"),
                    seriesMediaId = show.mediaId,
                    seriesTitle = show.title,
                    seriesOriginal = show.original,
                    still = text(response, "still")
                )
            }

    internal suspend fun liftVersion(media: Media): Release? {
        // Only movies and episodes get a Lift release, and only while Lift is among the public
        // sources.
        if ("Lift" !in publicSources || media.kind !in setOf("movie", "episode")) return null
        // A failed Lift lookup leaves this release out.
        val lift = try {
            val mediaId = media.mediaId
            // Without a mediaId, the Lift source already attached to the media is used instead of
            // a lookup.
            if (mediaId == null) media.lift else liftSource(mediaId)
        } catch (_: IOException) {
            null
        }
        val resolved = lift ?: return null
        // An episode needs both a season and an episode on its Lift source.
        if (media.kind == "episode" && (resolved.season == null || resolved.episode == null)) return null
        return try {
            LiftStream.resolve(resolved).let { stream ->
                val maxHeight = maxVideoHeight
                Release(
                    id = "lift:${resolved.id}:${resolved.season ?: ""}:${resolved.episode ?: ""}",
                    title = "Онлайн · Lift",
                    source = "",
                    providers = setOf("Lift"),
                    height = stream.heights.filter { maxHeight == 0 || it <= maxHeight }.maxOrNull(),
                    audioLanguages = stream.languages,
                    lift = resolved
                )
            }
        } catch (_: IOException) {
            null
        }
    }

    private suspend fun lampacStream(targetId: String): LampacStream? {
        // The server is asked to limit height to maxVideoHeight; a response that is not a JSON
        // object, or that lacks a "lampac" object, yields no stream.
        val response = accounts.call(
            "/v1/media/$targetId/lampac?max_height=$maxVideoHeight"
        ) as? JSONObject ?: return null
        return response.optJSONObject("lampac")?.let { LampacStream.from(it) }
    }

    /*
     * Chooses and scores playback releases: it builds an optional online Lampac entry, keeps a
     * per-transport startup-time estimate in shared preferences, sorts offered releases through a
     * chain of preferences and checks a release against the height and audio-language limits. Startup
     * readings go through observeStartup into the same key that startupEstimate reads, so both must
     * build that key from the transport in the same way.
     */

    internal suspend fun lampacVersion(media: Media): Release? {
        val mediaId = media.mediaId ?: return null
        if ("Lampac" !in publicSources) return null
        if (media.kind !in setOf("movie", "episode")) return null
        // Сетевой сбой Lampac означает лишь отсутствие онлайн-версии.
        val stream = try {
            lampacStream(mediaId)
        } catch (e: IOException) {
            null
        } ?: return null
        // Takes the tallest stream height within the cap, or any height when the cap is 0; with a
        // cap of 1080 and heights 720, 1080 and 2160 it gives 1080, and if none fit the release
        // gets a null height.
        val height = stream.heights.filter { maxVideoHeight == 0 || it <= maxVideoHeight }.maxOrNull()
        return Release(
            id = "lampac:$mediaId",
            title = "Онлайн · Lampac",
            source = "",
            providers = setOf("Lampac"),
            height = height,
            audioLanguages = stream.languages,
            lampac = mediaId
        )
    }

    // Оценка времени старта по транспорту: начальное значение зависит от
    // транспорта, дальше скользящее среднее (2 · старая + наблюдение) / 3.
    internal fun startupEstimate(release: Release): Int {
        val seed = when (release.transport) {
            "asset" -> 2500
            "hls" -> 5000
            else -> 20_000
        }
        // A stored value replaces the seed, so the seed only applies until the first observation
        // for that transport.
        return prefs.getInt("startupMs.${release.transport}", seed)
    }

    internal fun observeStartup(release: Release, elapsed: Long) {
        // Clamping keeps one outlier from swinging the average; an hls estimate of 5000 and an
        // elapsed 200 ms give (10000 + 500) / 3 = 3500.
        val observed = elapsed.coerceIn(500L, 90_000L).toInt()
        val previous = startupEstimate(release)
        prefs.edit().putInt(
            "startupMs.${release.transport}",
            (previous * 2 + observed) / 3
        ).apply()
    }

    private suspend fun rankedVersions(
        media: Media,
        offered: List<Release>,
        previousSource: String? = null
    ): List<Release> {
        // Only an unwatched history entry with a saved position counts as a resume point; it
        // promotes its release id and allows the cache lookup.
        val resume = historyRows.firstOrNull {
            it.media.matches(media) && !it.watched && it.position > 0
        }
        // Состояние диска проверяется только если среди версий есть торренты.
        val diskLow = offered.any { it.isTorrent } &&
            withContext(Dispatchers.IO) { native.diskMode() != TorrentDiskMode.NORMAL }
        // A cached release is looked up only when resuming and only when the disk mode is normal.
        val cached: String? = if (resume != null && !diskLow) {
            withContext(Dispatchers.IO) { cachedReleaseId(offered, resume, this@LanladexModel) }
        } else null
        val language = audioLanguage.ifEmpty { "rus" }

        // Without a cap, the smaller screen side serves as the limit, at least 360; a 1920×1080
        // display gives 1080.
        val deviceHeight = maxVideoHeight.takeIf { it > 0 }
            ?: with(getApplication<Application>().resources.displayMetrics) {
                minOf(widthPixels, heightPixels).coerceAtLeast(360)
            }
        // При нехватке места на диске торренты уходят в конец списка.
        return offered.sortedWith(
            compareBy<Release> { diskLow && it.isTorrent }
                .thenBy { release -> if (previousSource == null || release.sourceKey() == previousSource) 0 else 1 }
                .thenBy {
                    if (it.audioLanguages.any { code -> code.equals(language, true) }) 0 else 1
                }
                .thenBy { release -> if (resume != null && release.id == resume.release) 0 else 1 }
                .thenByDescending { it.height ?: 0 }
                .thenByDescending { it.audioLanguages.size }
                .thenBy { release ->
                    val height = release.height
                    // Sorting puts false before true, so torrents on a bad disk go last. This tier
                    // only breaks ties left after height and language count, because the earlier
                    // comparators take precedence.
                    when {
                        cached != null && release.id == cached -> 0
                        height != null && height <= deviceHeight && height == maxVideoHeight -> 1
                        height != null && height <= deviceHeight -> 2
                        height == null -> 3
                        else -> 4
                    }
                }
        )
    }

    /**
     * A release with no known height fails whenever a cap is set, and an empty audio language
     * accepts any release.
     */
    internal fun eligible(release: Release): Boolean =
        (maxVideoHeight == 0 || (release.height != null && release.height <= maxVideoHeight)) &&
            (audioLanguage.isEmpty() || audioLanguage in release.audioLanguages)

    /*
     * Picks a playable video version for a requested film or episode and starts automatic playback.
     * Each call to versions launches one job on viewModelScope and cancels the previous one. The job
     * first fills in missing series fields. It then merges releases from the variant lookup, the ready
     * versions and extra searches, and ranks them. Finally it either queues eligible versions into an
     * AutomaticPlay, opens a manual picker or shows a message. The busy, note, releases and
     * selectedEpisode fields are screen state that the job writes as it goes.
     */

    fun versions(requested: Media) {
        selectedEpisode = requested.takeIf { it.kind == "episode" }
        // Cancelling first keeps a slower, older job from overwriting releases or selectedEpisode
        // after a newer request.
        detailsJob?.cancel()
        stopCheckingOptions()
        releases = emptyList()
        detailsJob = viewModelScope.launch {
            busy = true
            note = "Подбираем видеодорожку…"
            try {
                var media = requested
                // Fill in missing series details from history or from the server
                if (media.kind == "episode" && media.mediaId != null &&
                    (media.seriesMediaId == null || media.seriesTitle.isNullOrBlank() || media.episodeLabel == null)
                ) {
                    // The history copy is preferred. The server is only called when the cached
                    // entry lacks the series id, the title or the episode label.
                    val cached = historyRows.firstOrNull { it.media.mediaId == media.mediaId }?.media
                    val seriesInfo = if (cached?.seriesMediaId == null ||
                        cached?.seriesTitle.isNullOrBlank() ||
                        cached?.episodeLabel == null
                    ) {
                        try {
                            accounts.call("/v1/media/${media.mediaId}/series") as JSONObject
                        } catch (error: IOException) {
                            // A network error gives null, so the episode continues with whatever
                            // fields it already has.
                            null
                        }
                    } else null
                    val selected = seriesInfo?.optJSONObject("selected_episode")
                    // Each field takes the first non-null value in order: request, then history,
                    // then server. For example, a null season with a cached season of 2 becomes 2.
                    media = media.copy(
                        season = media.season ?: cached?.season ?: selected?.number("season")?.toInt(),
                        episode = media.episode ?: cached?.episode ?: selected?.number("episode")?.toInt(),
                        seriesMediaId = media.seriesMediaId ?: cached?.seriesMediaId ?: seriesInfo?.text("media_id"),
                        seriesTitle = media.seriesTitle ?: cached?.seriesTitle ?: seriesInfo?.text("title"),
                        seriesOriginal = media.seriesOriginal ?: cached?.seriesOriginal ?: seriesInfo?.text("original")
                    )
                    selectedEpisode = media
                }
                refreshSourcePolicy()
                val ready = readyVersions(media)
                // A discovery id is only created when the media has a server id. Otherwise it
                // stays null through the lookup and the AutomaticPlay.
                val discoveryId = media.mediaId?.let { UUID.randomUUID().toString() }
                val lookup = coroutineScope { variantLookup(media, discoveryId) }
                releases = rankedVersions(
                    media,
                    (lookup.first.releases + lookup.second + ready).distinctBy { it.id },
                    lookup.third?.text("source")
                )
                // This extra search only runs when nothing ranked so far is eligible. The flag
                // stops it from being repeated by background discovery later.
                val searchedRutracker = releases.none { eligible(it) } && canSearchRutracker()
                if (searchedRutracker) {
                    releases = rankedVersions(media, releases + rutrackerVersions(media), lookup.third?.text("source"))
                }
                // The provider search is limited to movies that have a year and no server id. Each
                // batch of results is merged and re-ranked as it arrives.
                if (media.mediaId == null && releases.none { eligible(it) } &&
                    media.kind == "movie" && media.year != null
                ) {
                    providers.search(media.original ?: media.query, publicSources) { found, _ ->
                        releases = rankedVersions(media, (releases + found).distinctBy { it.id }, null)
                    }
                }
                val playable = releases.filter { eligible(it) }
                if (playable.isNotEmpty()) {
                    val shouldDiscover = lookup.first.status in setOf("queued", "running")
                    val shouldSearch = !searchedRutracker && canSearchRutracker()
                    // Discovery continues in the background while the lookup is still queued or
                    // running, or while the extra search has not run yet.
                    if (shouldDiscover || shouldSearch) followVariantDiscovery(media, discoveryId, lookup.third?.text("source"), shouldDiscover, shouldSearch)
                    val play = AutomaticPlay(
                        media = media,
                        remaining = ArrayDeque(playable.take(3)),
                        deadline = SystemClock.elapsedRealtime() + 30_000,
                        playId = discoveryId
                    )
                    automaticPlay = play
                    advanceAutomatic(play)
                } else if (releases.isNotEmpty()) {
                    openVariantPicker(media, "Нет версий с выбранными языком и качеством. Выберите видеодорожку вручную.")
                } else {
                    episodeMessage(
                        when {
                            lookup.first.status in setOf("running", "queued") ->
                                "Проверяем файлы раздач. Повторите чуть позже."
                            lookup.first.status == "sources_unavailable" ->
                                "Источники временно недоступны. Попробуйте ещё раз."
                            media.kind == "episode" -> "Для этой серии пока нет подтверждённых версий."
                            else -> "Версии не найдены."
                        }
                    )
                }
            } catch (error: ApiFailure) {
                // A 401 clears the account only when accounts reports no connection. Any other API
                // failure shows the generic message.
                if (error.status == 401 && !accounts.connected) {
                    clearAccount()
                } else {
                    episodeMessage("Не удалось подобрать видеодорожку.")
                }
            } catch (error: IOException) {
                episodeMessage("Не удалось подобрать видеодорожку.")
            } finally {
                // A cancelled job leaves busy alone, because the newer job that replaced it now
                // owns that flag.
                if (isActive) busy = false
            }
        }
    }

    /*
     * Finds playable versions of a media item by searching the tracker by title and asking the server
     * for variants. Offered releases are merged into one ranked list under a mutex. One background job
     * tracks variant discovery, and the checking flag is raised when it starts and cleared when it
     * ends or is stopped. When a version must be picked, the player screen opens with a message.
     */

    /**
     * Cancels the job before clearing the flag, so the cancelled job's finally block sees it is
     * inactive and leaves the flag alone.
     */
    private fun stopCheckingOptions() {
        optionsJob?.cancel()
        optionsJob = null
        checkingOptions = false
    }

    // Searches the tracker by title: movies need a release year, episodes use
    // the series titles. Duplicate and blank names are dropped.

    internal suspend fun rutrackerVersions(media: Media): List<Release> {
        if (!canSearchRutracker()) return emptyList()
        val titles = when {
            media.kind == "episode" -> listOfNotNull(media.seriesTitle, media.seriesOriginal)
            media.kind == "movie" && media.year != null -> listOfNotNull(media.title, media.original)
            else -> emptyList()
        }.distinct().filter { it.isNotBlank() }
        // Titles are tried in order and the first title with any match wins, so the original title
        // is searched only when the local one yields nothing.
        for (title in titles) {
            val found = try {
                withContext(Dispatchers.IO) { rutracker.search(title) }
            } catch (_: IOException) {
                // A network failure counts as no results, so the next title is still tried.
                emptyList()
            }
            updateRutrackerAvailability()
            // A search can change tracker availability, so it is checked again before using the
            // results.
            if (!canSearchRutracker()) return emptyList()
            val matches = found.filter { release ->
                release.seeds != 0 &&
                    (if (media.kind == "episode") episodeRelease(media, release) else movieRelease(media, release))
            }
            // For example, 10 seeds at 2 GB ranks above 10 seeds at 1 GB, and both rank above 3
            // seeds.
            val ranked = matches.sortedWith(compareByDescending<Release> { it.seeds }.thenByDescending { it.bytes })
            if (ranked.isNotEmpty()) return ranked.take(5)
        }
        return emptyList()
    }

    private fun followVariantDiscovery(
        media: Media,
        playId: String?,
        previousSource: String?,
        pending: Boolean,
        checkTracker: Boolean,
    ) {
        checkingOptions = true
        optionsJob = viewModelScope.launch {
            try {
                coroutineScope {
                    runVariantDiscovery(checkTracker, pending, media, playId, previousSource)
                }
            } catch (_: IOException) {
            } finally {
                // Skipped when cancelled, because stopCheckingOptions has already reset the flag.
                if (isActive) checkingOptions = false
            }
        }
    }

    internal suspend fun mergeOffered(media: Media, previousSource: String?, offered: List<Release>) {
        optionsLock.withLock {
            // Returning inside withLock still releases the lock.
            if (offered.isEmpty()) return
            // Offered entries come first, so distinctBy keeps the new copy when an id repeats.
            val merged = (offered + releases).distinctBy { it.id }
            releases = rankedVersions(media, merged, previousSource)
        }
    }

    // Falls back to an empty result when the server can't be reached; an
    // unauthorized failure is rethrown while no account is connected.

    internal suspend fun serverOptions(
        media: Media,
        playId: String?,
        wait: Boolean,
        registered: Boolean = false,
    ): VariantResult {
        return try {
            serverVariants(media, wait, playId, registered)
        } catch (failure: ApiFailure) {
            // A 401 reaches the caller only with no connected account; any other failure becomes
            // an empty result.
            if (failure.status == 401 && !accounts.connected) throw failure
            VariantResult(emptyList(), "sources_unavailable")
        } catch (_: IOException) {
            VariantResult(emptyList(), "sources_unavailable")
        }
    }

    // Opens the player with the message, remembering the screen to return to
    // unless already in the player or the file list.
    private fun openVariantPicker(media: Media, message: String) {
        if (screen !in setOf(Screen.PLAYER, Screen.FILES)) returnAfterPlayback = screen
        nowPlaying = media
        finishEpisodeSwitch()
        playerError = message
        if (screen != Screen.PLAYER) go(Screen.PLAYER)
    }

    /*
     * Drives the start of playback for a chosen release. openRelease first registers a play on the
     * server, then hands a queue of candidate releases to advanceAutomatic, which opens each one
     * through openVariant until one starts or a 30-second deadline passes, and then falls back to the
     * variant picker. openVariant resets the current player state, builds attempt metrics and launches
     * startFile as a job tied to the current releaseRequest. Every job captures releaseRequest and
     * cancelRelease increments it, so stale jobs see a mismatch. chooseFile and chooseEdition restart
     * startFile using the stored release, media and request.
     */

    val currentVariantId: String? get() = active?.release?.id

    fun openRelease(release: Release, forMedia: Media?) {
        stopAutomatic()
        if (release !in releases) releases = listOf(release)
        val mediaId = forMedia?.mediaId
        val callerProfile = profile
        // Skips play registration and opens the variant directly when there is no media id or
        // profile, or when the release has neither an asset id nor a mapped index.
        if (mediaId == null || callerProfile == null || release.assetId == null && release.mappedIndex == null) {
            openVariant(release, forMedia)
            return
        }
        // Cancelling the previous details job keeps two registrations from racing each other.
        detailsJob?.cancel()
        detailsJob = viewModelScope.launch {
            // The play id is dropped when the server could not register the play.
            var playId: String? = "${UUID.randomUUID()}"
            try {
                accounts.call(
                    "/v1/profiles/$callerProfile/plays", "POST", JSONObject()
                        .put("play_id", playId).put("media_id", mediaId)
                        .put("segments", true).put("codecs", codecs)
                )
            } catch (e: IOException) {
                playId = null
            }
            // Drops the result if the job was cancelled or the profile changed while the request
            // was in flight.
            if (!isActive || profile != callerProfile) return@launch
            // The queue holds only this release, the deadline is 30 seconds from now, and the play
            // id may be null when registration failed.
            val attempt = AutomaticPlay(
                forMedia, ArrayDeque(listOf(release)),
                SystemClock.elapsedRealtime() + 30_000, playId, true
            )
            automaticPlay = attempt
            advanceAutomatic(attempt)
        }
    }

    fun switchVariant(release: Release) {
        val media = nowPlaying ?: return
        // Ignored during an episode switch, or when the release is already active and no player
        // error is set.
        if (switchingEpisode || release.id == active?.release?.id && playerError.isEmpty()) return
        // The chosen release goes first and the current one second, so a failed switch falls back
        // to what was playing; distinctBy leaves a single entry when the ids match, as when
        // retrying the active release after an error.
        val candidates =
            listOfNotNull(release, active?.release).distinctBy { it.id }.toMutableList()
        // Reuses currentPlayId, so the switch is reported under the same play.
        val attempt = AutomaticPlay(
            media, ArrayDeque(candidates),
            SystemClock.elapsedRealtime() + 30_000, currentPlayId, true
        )
        automaticPlay = attempt
        advanceAutomatic(attempt)
    }

    internal fun stopAutomatic() {
        automaticPlay = null
        startupTimeout?.cancel()
        startupTimeout = null
    }

    internal fun advanceAutomatic(attempt: AutomaticPlay) {
        // Cancels the previous candidate's startup timeout before the next candidate is tried.
        startupTimeout?.cancel()
        val next = attempt.remaining.removeFirstOrNull()
        // The candidate is removed from the queue before the deadline check, so an expired attempt
        // discards it as well.
        if (next == null || SystemClock.elapsedRealtime() >= attempt.deadline) {
            // During an episode switch only the player is reset; otherwise closePlayback ends
            // playback. In both cases the picker opens with the recorded storage error if there is
            // one.
            if (switchingEpisode) {
                stopAutomatic()
                active = null
                localVersion++
                player.stop()
                player.clearMediaItems()
                releaseNative()
            } else {
                closePlayback()
            }
            openVariantPicker(
                attempt.media,
                attempt.storageError ?: "Не удалось запустить видео. Выберите другую видеодорожку."
            )
            return
        }
        // Counts the candidates tried; any value above 1 later labels the metrics "fallback".
        attempt.attempts++
        openVariant(next, attempt.media, attempt)
    }

    private fun openVariant(release: Release, forMedia: Media?, attempt: AutomaticPlay? = null) {
        // Without media, one is built whose id has the prefix "local:" for private sources and
        // "release:" otherwise.
        val media = forMedia ?: Media(
            "${if (release.privateSource) "local:" else "release:"}${stableId(release.id)}",
            release.title, release.title
        )
        val episodeSwitch = switchingEpisode && screen == Screen.PLAYER
        cancelRelease()
        detailsJob?.cancel()
        variantStarted = SystemClock.elapsedRealtime()
        // Remembers the screen to return to, unless it is already FILES or PLAYER.
        if (screen !in setOf(Screen.FILES, Screen.PLAYER)) returnAfterPlayback = screen
        if (screen == Screen.PLAYER) {
            // The completion is "next_episode" only for an episode switch with completeOnNext set.
            checkpoint(
                completion = when {
                    !episodeSwitch -> null
                    completeOnNext -> "next_episode"
                    else -> null
                }
            )
            completeOnNext = false
            // Reports the previous attempt's metrics before they are replaced below.
            reportAttempt()
            active = null
            localVersion++
            player.stop()
            player.clearMediaItems()
            nowPlaying = if (episodeSwitch) media else null
            if (episodeSwitch) {
                position = 0
                duration = 0
            }
        }
        currentPlayId = attempt?.playId
        // Metrics exist only for automatic attempts that have a play id and a release with a
        // mapped index or asset id. The 1-based list position is kept only for the first manual
        // attempt: the third entry of releases gives 3, and a release not in the list gives null.
        metrics = attempt?.let { play ->
            play.playId?.takeIf { release.mappedIndex != null || release.assetId != null }
                ?.let {
                    AttemptMetrics(
                        it, "${UUID.randomUUID()}", release.id, SystemClock.elapsedRealtime(),
                        when {
                            play.attempts > 1 -> "fallback"
                            play.manual -> "manual"
                            else -> "auto"
                        },
                        if (play.manual && play.attempts == 1) {
                            releases.indexOfFirst { item -> item.id == release.id }
                                .takeIf { index -> index >= 0 }?.plus(1)
                        } else {
                            null
                        }
                    )
                }
        }
        reportAttempt()
        // Captured after cancelRelease has incremented the counter, so this job holds the latest
        // request.
        val request = releaseRequest
        files = emptyList()
        selectedRelease = release
        releaseMedia = media
        if (!episodeSwitch) go(Screen.FILES)
        busy = true
        releaseJob = work {
            try {
                openVariantBlock(release, this@LanladexModel, media, request, episodeSwitch, attempt)
            } finally {
                // Only the latest job clears busy, so a cancelled job's finally cannot clear the
                // busy flag of a newer job.
                if (request == releaseRequest) busy = false
            }
        }
    }

    private fun cancelRelease() {
        // Incrementing the counter makes every in-flight job fail canOpenRelease and its finally
        // check.
        releaseRequest++
        releaseJob?.cancel()
        editionChange = null
        busy = false
    }

    // True while the request is still the latest one and its screen is still shown.
    internal fun canOpenRelease(request: Long): Boolean =
        request == releaseRequest &&
            (screen == Screen.FILES || screen == Screen.PLAYER && switchingEpisode)

    fun retryRelease() {
        val release = selectedRelease ?: return
        val media = releaseMedia ?: return
        // Goes through openRelease, so a new play is registered when possible.
        openRelease(release, media)
    }

    fun chooseFile(file: VideoFile) {
        // Ignored unless the file list is shown, nothing is busy, and the file is one of those
        // offered.
        if (screen != Screen.FILES || busy || file !in files) return
        val media = releaseMedia ?: return
        val release = selectedRelease ?: return
        val request = releaseRequest
        busy = true
        releaseJob = work {
            try {
                startFile(PlaySelection(media, release, selectedHash, file), request)
            } finally {
                if (request == releaseRequest) busy = false
            }
        }
    }

    fun chooseEdition(restart: Boolean?) {
        val change = editionChange ?: return
        editionChange = null
        // A null restart means the change was declined, so playback closes.
        if (restart == null) {
            closePlayback()
            return
        }
        // Gives the automatic attempt a new 30-second window and restarts metric timing, keeping
        // the play, id, variant, selection and position.
        automaticPlay = automaticPlay?.copy(deadline = SystemClock.elapsedRealtime() + 30_000)
        metrics = metrics?.let {
            AttemptMetrics(
                it.play, it.id, it.variant, SystemClock.elapsedRealtime(),
                it.selection, it.listPosition
            )
        }
        busy = true
        releaseJob = work {
            try {
                // Uses the request stored with the change, so a cancelRelease that ran since then
                // makes this job stale.
                startFile(change.pick, change.request, restart)
            } finally {
                if (change.request == releaseRequest) busy = false
            }
        }
    }

    /*
     * Opens a chosen release in one long-lived ExoPlayer, choosing where to resume and which stream to
     * play. startFile reads the saved position from local history and from the cloud progress
     * endpoint. It then checks that the request is still current and may stop to raise an
     * edition-change prompt. Next it resolves a stream from one of several sources, and only then
     * resets per-playback state and starts the player. The localVersion counter ties these steps
     * together: it rejects stale requests and becomes each media item's id.
     */

    /**
     * accounts, history, torrentCache and native must be assigned first. restart true plays from
     * zero, null allows the edition-change prompt, and false skips that prompt and resumes.
     */
    internal suspend fun startFile(pick: PlaySelection, request: Long?, restart: Boolean? = null) {
        val scope = scope()
        // A null profile skips the cloud request, so local-only media and logged-out users always
        // use local history.
        val profile = if (loggedIn && !pick.media.localOnly) this.profile else null
        val expectedVersion = localVersion
        val preferences = playbackPreferences(pick.media)
        val loaded = cloudUpdates.withLock {
            val local = checkpoints.withLock { withContext(Dispatchers.IO) { history.get(scope, pick.media) } }
            val cloud = profile?.let {
                // A 404 becomes an empty object, so the cloud counts as present with no position.
                // A 401 propagates, and any other API or IO failure yields null, so local history
                // is used.
                try { accounts.call("/v1/profiles/$it/progress/${pick.media.identity}") as JSONObject }
                catch (cause: ApiFailure) { when (cause.status) { 404 -> JSONObject(); 401 -> throw cause; else -> null } }
                catch (failure: IOException) { null }
            }
            val cloudRevision: Long? = cloud?.let { number(it, "revision") }
            // Local wins when it holds a pending write at the cloud's revision, e.g. local pending
            // revision 7 and cloud revision 7.
            val useLocal = cloud == null || (local != null && local.pending && local.revision == cloudRevision)
            // Entries marked watched resume from 0.
            val position: Long = if (useLocal) local?.takeUnless { it.watched }?.position ?: 0L
                else cloud?.takeIf { !it.optBoolean("watched") }?.optLong("position_ms") ?: 0L
            SavedPosition(
                position,
                if (cloud == null) local?.revision else cloudRevision,
                if (useLocal) local?.editionId else cloud?.let { text(it, "edition_id") },
                if (useLocal) local?.duration else cloud?.let { number(it, "duration_ms") }
            )
        }
        // Rechecked after every suspension: same scope, no other file started, and request
        // still openable.
        fun current() = scope() == scope &&
            this@LanladexModel.localVersion == expectedVersion &&
            (request == null || canOpenRelease(request))
        if (!current()) return
        // Позиция за концом выбранного файла или длительность, отличающаяся больше чем на 5%
        // (но не меньше минуты), означает, что сохранённый прогресс относится к другой редакции.
        val chosenDuration = pick.release.durationMs
        // For a 5_400_000 ms file with a saved duration of 5_000_000, the limit is max(60_000,
        // 250_000) = 250_000. The difference of 400_000 exceeds it, so progress is treated as
        // another edition.
        val finishedPrevious = chosenDuration?.let { duration ->
            loaded.position >= duration || loaded.duration?.let { previousDuration ->
                kotlin.math.abs(previousDuration - duration) > maxOf(60_000L, previousDuration / 20L)
            } ?: false
        } ?: false
        // Edition ids are compared only when both are known, and only a nonzero position triggers
        // the prompt.
        if (restart == null && loaded.position > 0 &&
            (finishedPrevious || pick.release.editionId != null && loaded.edition != null &&
                pick.release.editionId != loaded.edition)) {
            editionChange = EditionChange(pick, request, loaded.position)
            return
        }

        val id = pick.release.assetId
        val lift = pick.release.lift
        val liftStream = lift?.let { LiftStream.resolve(it) }

        val lampacPick = pick.release.lampac
        // A Lampac release whose stream cannot be resolved fails the whole start with an
        // IOException.
        val lampac = if (lampacPick != null) lampacStream(lampacPick) ?: throw IOException("Источник Lampac недоступен.") else null

        // The local torrent factory is used only when the hash matches both verifiedPublicHash and
        // the release's mapped hash; cache errors fall back to the network.
        val localFactory = if (pick.hash == verifiedPublicHash && pick.release.mappedHash == pick.hash) withContext(Dispatchers.IO) {
            try { torrentCache.factory(pick.hash, pick.file, native.reserveMiB) }
            catch (e: IllegalStateException) { null }
            catch (e: IOException) { null }
        } else null
        // Source priority is Lift, then Lampac, then the asset content URL, and finally
        // resolveOrigin under the engine lock.
        val url = liftStream?.url ?: lampac?.url ?:
            if (id != null) "https://api.service.example/v1/media/assets/$id/content" else engine.withLock {
            val response = withContext(Dispatchers.IO) { resolveOrigin(pick, chosenDuration, loaded) }
            response.getString("url")
        }
        if (!current()) return

        // State is reset only after the final currency check, so a stale request never clears the
        // playback that superseded it.
        playbackSync = PlaybackSync(loaded.revision)
        localVersion += 1
        if (switchingEpisode) episodePlaybackVersion = localVersion
        audioSelectionApplied = null
        lastSync = 0
        lastLocal = 0
        finished = false
        nextRequested = false
        firstFrame = false
        rebufferStarted = null
        active = pick
        activePreferences = preferences
        activeLiftAudioNames = liftStream?.audioNames.orEmpty()
        playerError = ""
        nowPlaying = pick.media
        // Earlier track overrides are cleared. "eng" maps to "en" and anything else to "ru", and a
        // non-positive maxVideoHeight leaves height uncapped.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
            .setPreferredAudioLanguage(if (audioLanguage == "eng") "en" else "ru")
            .setMaxVideoSize(Int.MAX_VALUE, if (maxVideoHeight > 0) maxVideoHeight else Int.MAX_VALUE)
            .build()
        val mediaItem = MediaItem.Builder().setUri(Uri.parse(url)).setMediaId(localVersion.toString())
            .setClippingConfiguration(MediaItem.ClippingConfiguration.Builder().setStartPositionMs(pick.release.startMs)
                .also { builder -> pick.release.endMs?.let(builder::setEndPositionMs) }.build()).build()
        // For start 10_000 and end 70_000 this is 60_000; a saved 65_000 then starts at
        // min(65_000, 59_750) = 59_750.
        val clippedDuration = pick.release.endMs?.let { it - pick.release.startMs }
        val startAt = when {
            restart == true -> 0L
            clippedDuration != null -> minOf(loaded.position, maxOf(clippedDuration - 250, 0L))
            else -> loaded.position
        }
        if (screen != Screen.PLAYER) go(Screen.PLAYER)

        if (liftStream != null) player.setMediaSource(liftStream.factory.createMediaSource(mediaItem), startAt)
        else if (lampac != null) player.setMediaSource(lampac.factory.createMediaSource(mediaItem), startAt)
        else if (localFactory != null) player.setMediaSource(ProgressiveMediaSource.Factory(localFactory).createMediaSource(mediaItem), startAt)
        else if (id == null) player.setMediaItem(mediaItem, startAt)
        else {
            // Asset streams carry the account's media Authorization header, with a 5 s connect and
            // a 15 s read timeout.
            val source = DefaultHttpDataSource.Factory().setConnectTimeoutMs(5_000).setReadTimeoutMs(15_000)
                .setDefaultRequestProperties(mapOf("Authorization" to accounts.mediaAuthorization()))
                .let { ProgressiveMediaSource.Factory(it).createMediaSource(mediaItem) }
            player.setMediaSource(source, startAt)
        }
        player.prepare()
        player.play()
        // The startup watch runs only when automaticPlay is set, and its job is kept in
        // startupTimeout.
        automaticPlay?.let { automatic -> startupTimeout = viewModelScope.launch { automaticStartupWatch(pick, this@LanladexModel, automatic, lampac, startAt, request) } }
    }

    /*
     * Shuts playback down and returns to the screen it came from, drives play/pause, seek and retry,
     * runs a sleep timer, and moves between episodes either inside the player or by reopening from the
     * catalog. An in-player episode switch sets switchingEpisode, completeOnNext and
     * episodePlaybackVersion, and finishEpisodeSwitch clears all three together. closePlayback reports
     * the attempt and checkpoints while active is still set, then clears it. localVersion is bumped on
     * close, so sampleCoverage ignores any media item left from an earlier session.
     */
    // Playback shutdown, transport controls, the sleep timer, episode switching and the
    // continue-series flow.

    fun closePlayback(completeMovie: Boolean = false) {
        // A pending switch is ended, and the details and release loads are cancelled, so that they
        // do not go on after the player is closed.
        if (switchingEpisode) {
            finishEpisodeSwitch()
            detailsJob?.cancel()
            cancelRelease()
        }
        stopCheckingOptions()
        // The decoder counters may be null. ensureUpdated pulls the latest counts before they are
        // logged.
        player.videoDecoderCounters?.let { counters ->
            counters.ensureUpdated()
            Log.i(
                "LanladexPlayback",
                "rendered_frames=${counters.renderedOutputBufferCount} dropped_total=${counters.droppedBufferCount} dropped_consecutive=${counters.maxConsecutiveDroppedBufferCount}",
            )
        }
        stopAutomatic()
        reportAttempt(failed = !firstFrame)
        metrics = null
        currentPlayId = null
        // Must run before active is cleared, because the client state reads active's kind. With
        // completeMovie on a movie it sends "close_movie". An episode gets null.
        checkpoint(
            completion = if (completeMovie && active?.media?.kind == "movie") "close_movie" else null,
        )
        active = null
        // Bumped before the player stops, so the old item's id no longer matches in
        // sampleCoverage.
        localVersion++
        player.stop()
        player.clearMediaItems()
        sendState()
        stopTimer()
        nowPlaying = null
        go(returnAfterPlayback)
        releaseNative()
        refreshHistory()
    }

    /**
     * The engine mutex serializes native engine access. runCatching absorbs a release failure, so
     * the partial cache clean still runs.
     */
    private fun releaseNative() = viewModelScope.launch {
        engine.withLock {
            withContext(Dispatchers.IO) { runCatching { releaseNativeEngine() } }
        }
        cleanCache(all = false)
    }

    fun foreground() {
        catalogResume++
        if (screen == Screen.HOME) {
            loadPopular()
        }
        if (loggedIn && screen in setOf(Screen.HOME, Screen.HISTORY, Screen.WATCHING)) {
            refreshHistory()
        }
        val trimmed = query.trim()
        // Example: a query of "  ab " trims to "ab" and qualifies. A cached entry checked 130 000
        // ms ago triggers a refresh. With no cached entry, nothing happens.
        if (screen in browseScreens && trimmed.length >= 2 && !searching && !suggesting) {
            val cached = searchResults.get(trimmed)
            // Refresh results that were last checked two minutes ago or earlier.
            if (cached != null && SystemClock.elapsedRealtime() - cached.checkedAt >= SUGGESTION_TTL) {
                editQuery(query, true)
            }
        }
    }

    fun background() {
        // Pauses first and then records a checkpoint.
        player.pause()
        checkpoint()
    }

    /**
     * Tests playWhenReady rather than isPlaying, so pressing during buffering still pauses.
     */
    fun playPause() = if (player.playWhenReady) player.pause() else player.play()

    fun seek(target: Long) {
        // A duration of zero or less leaves no upper bound. Example: -500 becomes 0, and 90 000
        // with a 60 000 duration becomes 60 000.
        val max = duration.takeIf { it > 0 } ?: Long.MAX_VALUE
        val clamped = target.coerceIn(0L, max)
        if (active == null) return
        player.seekTo(clamped)
        position = clamped
        Log.d("LanladexPlayback", "seek_ms=$clamped")
        // Clears any pending rebuffer start, since the seek starts a new load.
        rebufferStarted = null
        checkpoint(clamped)
        sendState()
    }

    fun retry() {
        if (switchingEpisode) return
        val selected = active
        if (selected != null) {
            // A release with neither lift nor lampac is retried by preparing the same player
            // again. Any other release is reopened.
            if (selected.release.lift == null && selected.release.lampac == null) {
                playerError = ""
                player.prepare()
                player.play()
            } else {
                openRelease(selected.release, selected.media)
            }
        } else nowPlaying?.let { versions(it) }
    }

    /**
     * Null minutes means stop at the end of the episode. Example: 30 gives a deadline of now plus
     * 1 800 000 ms and a status of "30 мин".
     */
    fun timer(minutes: Int?) {
        timerEpisode = minutes == null
        timerUntil = minutes?.let { SystemClock.elapsedRealtime() + it * 60_000L }
        timerStatus = if (timerEpisode) "До конца серии" else "$minutes мин"
    }

    fun stopTimer() {
        timerUntil = null
        timerEpisode = false
        timerStatus = ""
    }

    fun toggleAutoplay() {
        autoplay = !autoplay
        // Persisted under "autoplay" on every toggle.
        prefs.edit { putBoolean("autoplay", autoplay) }
    }

    /**
     * Switching mode needs after, an active stream and the player screen. It stays in the player
     * and uses switchingEpisode to refuse overlapping requests. Otherwise it closes any playback,
     * opens the media screen and plays the result.
     */
    fun continueSeries(show: Media, after: Media? = null): Job = work {
        val currentProfile = profile ?: return@work
        // A tv show supplies its own mediaId, and an episode supplies its seriesMediaId. If
        // neither is present, nothing happens.
        val seriesId = (if (show.kind == "tv") show.mediaId else show.seriesMediaId) ?: return@work
        val switching = after != null && active != null && screen == Screen.PLAYER
        val selected = active
        if (switching) {
            if (switchingEpisode) return@work
            switchingEpisode = true
            playerError = ""
        }
        val query = after?.mediaId?.let { "?after=$it" }.orEmpty()
        val value = try {
            accounts.call("/v1/profiles/$currentProfile/series/$seriesId/continue$query")
        } catch (error: IOException) {
            if (!switching) {
                throw error
            }
            if (active === selected) {
                episodeMessage("Не удалось загрузить следующую серию.")
            }
            // The account is cleared when the connection is gone while the model still counts as
            // logged in.
            if (!accounts.connected && loggedIn) {
                clearAccount()
            }
            return@work
        }
        // Drop the response if the profile or the selection changed meanwhile.
        if (profile != currentProfile) return@work
        // Without a selection, the details on screen must still be this show.
        if (active != selected || selected == null && details != show) return@work
        // A response that is not an object means there is no next episode.
        val nextEpisodeJson = value as? JSONObject
        if (nextEpisodeJson == null) {
            episodeMessage("В каталоге пока нет следующей серии.")
            return@work
        }
        // Series fields come from show. A tv show passes its own title and original, and an
        // episode passes on its series fields.
        val next = Media.parse(nextEpisodeJson).copy(
            year = show.year,
            poster = show.poster,
            kind = "episode",
            seriesMediaId = seriesId,
            seriesTitle = if (show.kind == "tv") show.title else show.seriesTitle,
            seriesOriginal = if (show.kind == "tv") show.original else show.seriesOriginal,
        )
        if (switching) {
            // after is non-null here because switching requires it. The previous episode is
            // completed only if it was unfinished and is the one passed as after.
            completeOnNext = !finished && selected?.media?.let(after!!::matches) == true
            versions(next)
        } else {
            if (selected != null) closePlayback()
            go(Screen.MEDIA)
            play(next)
        }
    }

    fun nextEpisode(offset: Int = 1) {
        val media = active?.media ?: return
        // Moving forward by one with both ids set goes through the server's continue call. Other
        // offsets walk the loaded episodes list.
        if (offset == 1 && media.mediaId != null && media.seriesMediaId != null) {
            continueSeries(media, after = media)
            return
        }
        val currentIndex = episodes.indexOfFirst { it.matches(media) }
        // Example: at index 3, an offset of -1 gives episodes[2]. If the current episode is not in
        // the list, the index is -1 and an error is shown.
        val episode = (if (currentIndex >= 0) episodes.getOrNull(currentIndex + offset) else null) ?: run {
            playerError = "В каталоге пока нет соседней серии."
            return
        }
        playEpisodeInPlayer(episode, completePrevious = offset == 1 && !finished)
    }

    fun playEpisodeInPlayer(episode: Media, completePrevious: Boolean = false) {
        // Ignored while a switch is running, off the player screen, or when the episode is already
        // playing.
        if (switchingEpisode || screen != Screen.PLAYER || active?.media?.matches(episode) == true) return
        switchingEpisode = true
        completeOnNext = completePrevious
        playerError = ""
        versions(episode)
    }

    internal fun finishEpisodeSwitch() {
        switchingEpisode = false
        completeOnNext = false
        episodePlaybackVersion = null
    }

    /**
     * During a switch, the error ends the switch and shows in the player. Otherwise it becomes a
     * note.
     */
    private fun episodeMessage(message: String) {
        if (switchingEpisode) {
            finishEpisodeSwitch()
            playerError = message
        } else {
            note = message
        }
    }

    /**
     * The defaults are read from the player at call time.
     */
    private fun sampleCoverage(
        position: Long = player.currentPosition,
        playing: Boolean = player.isPlaying,
        discontinuity: Boolean = false,
    ) {
        // Skipped with no selection, before the first frame, or when the current item's id is not
        // the current localVersion.
        if (active == null || !firstFrame || player.currentMediaItem?.mediaId != localVersion.toString()) return
        playbackSync.played.sample(
            position,
            SystemClock.elapsedRealtime(),
            player.playbackParameters.speed,
            playing,
            discontinuity,
        )
    }

    /**
     * Owns one ExoPlayer and records the current selection's playback progress, always locally and,
     * for a cloud profile with sync set, also to the server. The completion reaches the coverage
     * sample.
     */

    fun checkpoint(overridePosition: Long? = null, sync: Boolean = true, completion: String? = null) {
        val selection = active ?: return
        // Nothing is saved before the first frame or when the player holds a different item.
        if (!firstFrame || player.currentMediaItem?.mediaId != localVersion.toString()) return
        val user = scope()
        val cloudProfile = profile.takeIf { loggedIn && !selection.media.localOnly }
        val duration = player.duration.takeIf { it > 0 }
        // A non-positive duration counts as unknown, so the position is then kept as is; with a
        // duration of 120000 and a position of 125000, 120000 is saved.
        val rawPosition = (overridePosition ?: player.currentPosition).coerceAtLeast(0)
        val clampedPosition = duration?.let { minOf(it, rawPosition) } ?: rawPosition
        val version = localVersion
        val syncState = playbackSync
        // Coverage is sampled only when the position comes from the player.
        if (overridePosition == null) sampleCoverage()
        // Torrent sources are keyed by the lowercased hash, the file index and startMs; others use
        // sourceKey(), which may give null and then no coverage.
        val coverageSource = selection.release.takeIf { selection.release.isTorrent }?.let {
            "torrent:${selection.hash.lowercase()}:${selection.file.index}:${selection.release.startMs}"
        } ?: selection.release.sourceKey()
        val sampledCoverage = duration?.let { length -> coverageSource?.let { source ->
            if (!selection.media.localOnly) syncState.played.coverage(source, length, completion)
            else null
        } }
        // The value is read before the increment: a call that sees 5 sends 5 and leaves 6.
        val sequence = syncState.sequence
        syncState.sequence++
        val progress = History(
            media = selection.media,
            position = clampedPosition,
            duration = duration,
            watched = finished,
            release = "${selection.hash}:${selection.file.index}",
            file = selection.file.index,
            revision = syncState.revision,
            pending = cloudProfile != null,
            editionId = selection.release.editionId,
            coverage = sampledCoverage,
        )
        viewModelScope.launch {
            cloudUpdates.withLock {
                // Skip when the profile changed meanwhile or the cloud copy is in conflict.
                val currentActive = user == scope() && !syncState.conflicted
                if (currentActive) {
                    // The revision is read again under the lock, because an earlier save may have
                    // changed it.
                    val saved = progress.copy(revision = syncState.revision)
                    checkpoints.withLock { withContext(Dispatchers.IO) { storeLocal(user, saved) } }
                    if (cloudProfile != null && sync) {
                        // lastSync is set only if no newer item was loaded after this call.
                        if (localVersion == version) lastSync = SystemClock.elapsedRealtime()
                        val profilePath = "/v1/profiles/$cloudProfile"
                        val receipt = try {
                            // The session is started once per sync object; its id and revision are
                            // reused by later saves.
                            val sessionId = syncState.session
                                ?: startCloudSession(profilePath, saved, syncState.claimId).also {
                                    syncState.revision = it.revision
                                    syncState.session = it.id
                                }.id
                            saveProgress(
                                profilePath,
                                saved,
                                sessionId,
                                sequence,
                            )
                        } catch (error: IOException) {
                            // A 409 response marks the sync as conflicted, so later saves on it
                            // are skipped at the check above.
                            if (error is ApiFailure && error.status == 409) {
                                syncState.conflicted = true
                                refreshHistory()
                            } else if (syncState.revision != saved.revision) {
                                // For other failures, the copy is stored again only if starting a
                                // session changed the revision.
                                checkpoints.withLock {
                                    withContext(Dispatchers.IO) { storeUpdated(user, saved, syncState) }
                                }
                            }
                            return@withLock
                        }
                        // The server's revision becomes the base for the next save.
                        syncState.revision = receipt.revision
                        checkpoints.withLock {
                            withContext(Dispatchers.IO) { storeReceipt(user, receipt, saved) }
                        }
                    }
                }
            }
        }
    }

    /*
     * Holds cloud playback-session and progress calls for history items, each sent through one
     * Accounts instance against a caller-supplied root URL.
     */

    /**
     * Posts the item's identity, title and optional claim id, sending expected revision 0 when the
     * item has none, then parses the reply as a ProgressSession.
     */
    @Throws(IOException::class)
    private suspend fun startCloudSession(root: String, item: History, claimId: String? = null): ProgressSession =
        accounts.call(
            "$root/playback-sessions",
            "POST",
            JSONObject()
                .put("item_id", item.media.identity)
                .put("title", item.media.title)
                .put("expected_revision", item.revision ?: 0L)
                .put("claim_id", claimId)
        ).progressSession()

    /**
     * PUTs to a per-item progress path and reads a ProgressReceipt back.
     */
    private suspend fun saveProgress(root: String, item: History, id: String, seq: Long): ProgressReceipt =
        accounts.call("$root/progress/${item.media.identity}", "PUT", item.body(id, seq)).progressReceipt()

    /*
     * Uploads locally pending playback checkpoints to the signed-in cloud profile from a view model
     * coroutine. Rows are read on the IO dispatcher, each gets a new cloud session and a progress
     * save, and each receipt is written back locally. Holding cloudUpdates for the whole pass keeps
     * two flushes from overlapping.
     */

    /**
     * Uploads up to 20 pending checkpoints to the cloud, skipping local-only media and the media
     * currently playing. Stops as soon as the active profile changes.
     */
    private fun flushPending(): Job = viewModelScope.launch {
        val profile = profile.takeIf { loggedIn } ?: return@launch; val root = "/v1/profiles/$profile"
        // Locks are taken cloudUpdates first, then checkpoints, and checkpoints is held only
        // around local reads and writes, so network calls never run under it.
        cloudUpdates.withLock { checkpoints.withLock {
            withContext(Dispatchers.IO) { pendingRows(getApplication(), profile) }
        }.filter { it.pending && !it.media.localOnly && active?.media?.matches(it.media) != true }.take(20).forEach {
            if (this@LanladexModel.profile != profile) return@launch
            // An IOException from either cloud call skips only that row, and applyReceipt is not
            // called for it.
            val start = try { startCloudSession(root, it) } catch (_: IOException) { return@forEach }
            val receipt = try { saveProgress(root, it, start.id, 0) } catch (_: IOException) { return@forEach }
            checkpoints.withLock { withContext(Dispatchers.IO) { applyReceipt(getApplication(), profile, it, receipt) } }
        } }
    }

    /**
     * Builds the progress JSON body; org.json drops the coverage key when coverage is null.
     */
    private fun History.body(id: String, seq: Long) = JSONObject().put("session_id", id).put("sequence", seq)
        .put("position_ms", position).put("duration_ms", duration).put("watched", watched)
        .put("edition_id", editionId).put("coverage", coverage?.json())

    /*
     * Manages playback-variant discovery and the reporting of playback attempts for the player screen.
     * loadPlayerVariants merges server release options into the current list and then posts a
     * variant-impression batch. reportAttempt turns the current attempt metrics into a JSON record and
     * stores it in SharedPreferences under a key made from the profile and device. flushReports then
     * posts the stored records in batches and removes each record once its batch is sent. History
     * linking records a row and moves to the search screen.
     */

    suspend fun loadPlayerVariants() {
        val media = nowPlaying ?: return
        val activeProfile = profile
        val keptRelease = active?.release
        // Server options are only requested while no release has a mapped index yet.
        val result = if (media.mediaId != null && !checkingOptions && releases.none { it.mappedIndex != null }) {
            serverOptions(media, null, false)
        } else {
            null
        }
        // The server call suspends, and by the time it returns the screen, item or profile may
        // have changed; in that case the stale result is dropped.
        if (screen != Screen.PLAYER) return
        if (nowPlaying?.identity != media.identity || profile != activeProfile) return
        // distinctBy keeps the first entry for each id, so existing releases win over the kept
        // release and over server releases with the same id.
        val merged = (releases + listOfNotNull(keptRelease) + result?.releases.orEmpty())
            .distinctBy { it.id }
        releases = merged
        // A queued or running status means discovery is still in progress, so the code keeps
        // following it instead of showing a final list.
        if (result?.status in setOf("queued", "running") && !checkingOptions) {
            val preferences = playbackPreferences(media)
            followVariantDiscovery(media, playId = null, previousSource = preferences?.text("source"), pending = true, checkTracker = false)
        }
        showVariantList()
    }

    private fun showVariantList() {
        val desired = nowPlaying ?: selectedEpisode ?: details ?: return
        val mediaId = desired.mediaId ?: return
        // At most 40 distinct ids are sent, and only for releases that resolve to an index or an
        // asset.
        val ids = releases.filter { it.mappedIndex != null || it.assetId != null }
            .map { it.id }
            .distinct()
            .take(40)
        if (ids.isEmpty()) return
        viewModelScope.launch {
            try {
                accounts.call("/v1/media/$mediaId/variant-impressions", "POST", JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("variants", JSONArray(ids))
                )
            } catch (e: IOException) {
                // Impressions are best effort; network failures are ignored.
            }
        }
    }

    internal fun reportAttempt(failed: Boolean = false, cancelled: Boolean = false) {
        val metrics = metrics ?: return
        val key = reportKey() ?: return
        // Adds any open playing span; for example, playedMs 5000 with playingSince 1000 ms ago
        // gives 6000.
        val watched = metrics.playedMs + (metrics.playingSince?.let { SystemClock.elapsedRealtime() - it } ?: 0)
        val existing = objects(JSONArray(prefs.getString(key, "[]")))
        val previous = existing.firstOrNull { it.text("attempt_id") == metrics.id }
        val report = JSONObject()
            .put("play_id", metrics.play)
            .put("attempt_id", metrics.id)
            .put("variant_id", metrics.variant)
            .put("first_frame_ms", metrics.firstFrameMs)
            .put("selection", metrics.selection)
            .put("list_position", metrics.listPosition)
            .put("failed", failed || previous?.optBoolean("failed") == true)
            .put("cancelled", cancelled || previous?.optBoolean("cancelled") == true)
            .put("rebuffer_ms", metrics.bufferedMs)
            .put("watched_ms", watched)
        prefs.edit()
            .putString(key, JSONArray(existing.filterNot { it.text("attempt_id") == metrics.id }.takeLast(99) + report).toString())
            .apply()
        flushReports()
    }

    /**
     * Null unless a profile is logged in and the device is known, so nothing is stored or flushed
     * before then.
     */
    internal fun reportKey(): String? =
        profile?.takeIf { loggedIn }?.let { owner ->
            accounts.device?.let { device -> "play_reports:$owner:$device" }
        }

    private fun flushReports() {
        val key = reportKey() ?: return
        val owner = profile ?: return
        if (reportJob?.isActive == true) return
        // The batch sender (FlushReports.kt) posts whole records to the profile's play-events and
        // keeps any record changed while it was being sent.
        reportJob = viewModelScope.launch { flushReports(this@LanladexModel, key, owner) }
    }

    fun startHistoryLink(row: History) {
        linkingHistory = row
        go(Screen.SEARCH)
        // Clears the search query so the user starts a fresh search to pick the link target.
        editQuery("", false)
    }

    fun cancelHistoryLink() {
        linkingHistory = null
    }

    /*
     * Links the history record chosen for linking to a media card on the server, then reloads history.
     * The flow first waits for unsent edits to be flushed. A local-only record gets a new playback
     * session with its progress copied in. A server record is linked by revision. Both paths then read
     * server progress and save checkpoints under a shared mutex.
     */

    /** Привязывает выбранную запись истории к карточке медиа и обновляет историю. */
    fun linkHistory(media: Media) = work {
        val history = linkingHistory ?: return@work
        val profile = profile ?: return@work
        val mediaId = media.mediaId ?: return@work
        // Дождаться отправки несохранённых изменений записи.
        if (history.pending || history.revision == null) flushPending().join()
        val latest = history.revision
        if (history.media.localOnly) {
            // Локальная запись: создать сеанс воспроизведения и перенести в него прогресс.
            val created = accounts.call(
                "/v1/profiles/$profile/playback-sessions", "POST",
                JSONObject()
                    .put("item_id", mediaId)
                    .put("title", media.title)
                    .put("expected_revision", 0),
            ) as JSONObject
            // Copies the local progress into the newly created session, passing 0L as the
            // sequence.
            accounts.call(
                "/v1/profiles/$profile/progress/$mediaId",
                "PUT",
                history.body(created.getString("session_id"), 0L),
            )
        } else {
            // If revisionTask returns a result that is still pending, it is treated like no
            // result, so checkNotNull throws.
            val revision = if (history.pending || latest == null) {
                val finalized = withContext(Dispatchers.IO) {
                    revisionTask(profile, history)
                }?.takeUnless { it.pending }
                checkNotNull(finalized?.revision) { "Запись ещё не синхронизирована." }
            } else latest
            accounts.call(
                "/v1/profiles/$profile/history/${history.media.id}/link",
                "PUT",
                JSONObject().put("revision", revision).put("media_id", mediaId),
            )
        }
        val server = accounts.call("/v1/profiles/$profile/progress/$mediaId") as JSONObject
        // Контрольные точки сохраняются под общим замком.
        checkpoints.withLock {
            withContext(Dispatchers.IO) {
                checkpointTask(profile, media, server, history)
            }
        }
        // The profile may have changed while this coroutine was suspended; in that case the old
        // result is not applied to the new profile's state.
        if (this@LanladexModel.profile == profile) {
            linkingHistory = null
            refreshHistory()
            note = "Запись привязана к карточке."
        }
    }

    /*
     * Holds per-account app state and runs its background work: merging local and server watch
     * history, connecting or disconnecting a RuTracker account, and clearing the temporary cache.
     * Blocking calls run on Dispatchers.IO inside viewModelScope coroutines or work blocks. Results
     * are written back only if the profile or account captured at the start is still current, so a
     * reply for an earlier account is dropped. Cache cleaning shares the engine mutex with other
     * engine work.
     */

    fun refreshHistory(): Job = viewModelScope.launch {
        // Returns at once when there is no profile or no login.
        val owner = profile?.takeIf { loggedIn } ?: return@launch
        val request = ++historyRequest
        val local = withContext(Dispatchers.IO) { fetchHistoryRows(owner) }
        // Stops if the profile changed or a newer refresh began while local rows loaded.
        if (owner != scope() || request != historyRequest) return@launch
        if (historyRows.isEmpty()) historyRows = local
        // Any failure in the server call or parsing falls back to the local rows.
        val remote = runCatching {
            array(accounts.call("/v1/profiles/$owner/history")).map { item ->
                val media = Media.parse(item)
                val localHistory = local.firstOrNull { it.media.matches(media) }
                // Start from the local row's media, take the server's identity and artwork
                // where present, and let remote watch-state always win.
                val localMedia = localHistory?.media
                val mergedMedia = if (localMedia != null) localMedia.copy(
                    poster = media.poster ?: localMedia.poster,
                    posterCredit = if (media.poster != null) media.posterCredit else localMedia.posterCredit,
                    posterCreditUrl = if (media.poster != null) media.posterCreditUrl else localMedia.posterCreditUrl,
                    backdrop = media.backdrop ?: localMedia.backdrop,
                    genres = media.genres.ifEmpty { localMedia.genres },
                    kind = if (media.mediaId != null) media.kind else localMedia.kind,
                    mediaId = media.mediaId ?: localMedia.mediaId,
                    seriesMediaId = media.seriesMediaId ?: localMedia.seriesMediaId,
                    seriesTitle = media.seriesTitle ?: localMedia.seriesTitle,
                    seriesOriginal = media.seriesOriginal ?: localMedia.seriesOriginal,
                    season = media.season ?: localMedia.season,
                    episode = media.episode ?: localMedia.episode,
                ) else media
                // Example: a pending local row at revision 5 against server revision 5 keeps its
                // own position and watched state. At server revision 6 the server row wins with
                // pending false, keeping only the local release and file.
                if (localHistory?.pending == true && localHistory.revision == item.number("revision")) {
                    localHistory.copy(media = mergedMedia)
                } else History(
                    mergedMedia,
                    item.getLong("position_ms"),
                    item.number("duration_ms"),
                    item.getBoolean("watched"),
                    localHistory?.release,
                    localHistory?.file,
                    item.number("revision"),
                    false,
                    editionId = item.text("edition_id"),
                    updatedAt = item.number("updated_at_ms"),
                )
            }.let { merged ->
                merged + local.filter { localHistory -> merged.none { it.media.matches(localHistory.media) } }
            }.sortedByDescending { it.updatedAt }
        }.getOrDefault(local)
        // Checked again because the server call may finish after a profile switch or a newer
        // refresh.
        if (owner == scope() && request == historyRequest) historyRows = remote
    }

    fun connectRutracker(name: String, password: String) = work {
        // Nothing happens without a signed-in account.
        val startedAccount = accounts.accountId ?: return@work
        try {
            withContext(Dispatchers.IO) { connectRutrackerAccount(name, password) }
            if (accounts.accountId == startedAccount) note = "RuTracker.org подключён на этом устройстве."
        } finally {
            // Availability is refreshed even when connecting throws, but only for the account that
            // started.
            if (accounts.accountId == startedAccount) updateRutrackerAvailability()
        }
    }

    fun disconnectRutracker() = work {
        // Playback of a private-source release is closed before its session goes away.
        if (active?.release?.privateSource == true) closePlayback()
        searchJob?.cancel()
        detailsJob?.cancel()
        withContext(Dispatchers.IO) { clearRutrackerSession() }
        // Drops every private-source release from both lists.
        releases = releases.filter { !it.privateSource }
        searchReleases = searchReleases.filter { !it.privateSource }
        searching = false
        updateRutrackerAvailability()
        busy = false
        note = "RuTracker.org отключён."
    }

    fun cleanCache(all: Boolean) = work {
        // Hold the engine so cleaning never overlaps other engine work.
        cacheBytes = engine.withLock {
            // The cleaner's return value becomes the new cache size.
            withContext(Dispatchers.IO) { clearTemporaryCache(all, getApplication()) }
        }
        // The note appears only for a full clean.
        if (all) note = "Временный кеш очищен."
    }

    /*
     * Drives sign-in by password, by Google redirect or from a stored session, with every successful
     * path ending in activateSession. activateSession loads the saved playback pair, refreshes the
     * account, attaches rutracker off the main thread, marks the user logged in and opens the home
     * screen. authBusy is set before each attempt and cleared in finally, so a second attempt returns
     * at once while one runs.
     */

    fun login(name: String, password: String) = work {
        if (authBusy) return@work
        authBusy = true
        try {
            accounts.login(name.trim(), password)
            activateSession()
        } finally {
            authBusy = false
        }
    }

    suspend fun googleSignInUrl(): Uri? = accounts.googleUrl()

    fun startGoogleSignIn(url: Uri, openBrowser: (Uri) -> Unit) = work {
        if (loggedIn || authBusy) return@work
        authBusy = true
        note = ""
        try {
            openBrowser(accounts.googleStart(url))
        } finally {
            authBusy = false
        }
    }

    fun completeGoogleSignIn(code: String) = work {
        if (loggedIn || authBusy) return@work
        authBusy = true
        note = ""
        try {
            accounts.loginGoogle(code)
            activateSession()
        } catch (failure: ApiFailure) {
            // 410 means the Google sign-in request has expired
            if (failure.status != 410) throw failure
            note = "Вход через Google устарел. Начните заново."
        } finally {
            authBusy = false
        }
    }

    fun restoreSession() = work {
        if (!accounts.connected || authBusy || loggedIn) return@work
        authBusy = true
        try {
            activateSession()
            // refreshAccount runs again as separate work, after activateSession has already called
            // it once.
            work { refreshAccount() }
            // The restored session's device is told this installation (RestoreSessionCall.kt).
            work { RestoreSessionCall(this@LanladexModel)() }
        } finally {
            authBusy = false
        }
    }

    private suspend fun activateSession() {
        // The key is "playbackPair." plus the device, and with no device selectedPairId becomes
        // null.
        selectedPairId = accounts.device?.let { prefs.getString("playbackPair.$it", null) }
        refreshAccount()
        val accountId = accounts.accountId
        // rutracker attaches with the account id read after refreshAccount.
        withContext(Dispatchers.IO) { rutracker.attach(accountId) }
        rutrackerConnected = rutracker.active
        loggedIn = true
        go(Screen.HOME)
        reconnectSocket()
        work { refreshSourcePolicy() }
    }

    fun logout() = work {
        // Local state is cleared only after accounts.logout returns without throwing.
        accounts.logout()
        clearAccount()
    }

    /*
     * Android view model that owns the account, profile, playback, catalog and pairing state behind
     * the app's screens. clearAccount tears all of it down: it cancels running jobs, stops the player
     * when something was playing, empties the caches and returns the screen to HOME. refreshAccount
     * loads the profile list and hands a valid profile id to chooseProfile. chooseProfile persists
     * that id and calls refreshHistory and refreshLibrary. readLibrary fetches a profile's library,
     * applies a locally saved bookmark order and expands the open playlist, and it publishes the
     * result only for the current profile.
     */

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

    /*
     * Runs the current profile's library changes (reordering and removing favorites) and library
     * reloads through work. Each operation captures the profile, takes libraryLock, and skips itself
     * if the profile has changed by then. After a change, the library is reloaded while the lock is
     * still held, so reloads follow mutations in order.
     */

    fun orderFavorites(entries: List<JSONObject>) = work {
        val profile = this@LanladexModel.profile ?: return@work
        libraryLock.withLock {
            if (this@LanladexModel.profile != profile) return@withLock
            // The order sent is each entry's bookmarkKey, in list order.
            val order = JSONArray(entries.map(::bookmarkKey))
            try {
                val body = JSONObject().put("items", order)
                accounts.call("/v1/profiles/$profile/bookmark-order", "PUT", body)
            } catch (failure: ApiFailure) {
                // A missing endpoint is tolerated only when the library does not advertise
                // bookmark-order support; the order is then kept in local preferences.
                if (failure.status != 404 || library.optBoolean("bookmark_order_supported")) throw failure
                // The order is saved under a key that includes the profile, so each profile keeps
                // its own order; the library is then reloaded as after a successful PUT.
                prefs.edit().putString("bookmarkOrder.$profile", order.toString()).apply()
            }
            readLibrary(profile)
        }
    }

    fun removeFavorite(entry: JSONObject) = work {
        val profile = this@LanladexModel.profile ?: return@work
        libraryLock.withLock {
            if (this@LanladexModel.profile != profile) return@withLock
            // If this call throws, the reload below is skipped.
            accounts.call("/v1/profiles/$profile/bookmarks/${entry.getString("id")}", "DELETE")
            readLibrary(profile)
        }
    }

    fun refreshLibrary() {
        // The profile is read before work is launched, so it is the one current when this is
        // called.
        val profile = this@LanladexModel.profile ?: return
        work {
            libraryLock.withLock {
                if (profile == this@LanladexModel.profile) readLibrary(profile)
            }
        }
    }

    // A summary that already carries its items is returned as is; otherwise the full playlist is fetched.
    private suspend fun fullPlaylist(owner: String, data: JSONObject): JSONObject =
        if (data.has("items")) data else accounts.call("/v1/profiles/$owner/playlists/${data.getString("id")}") as JSONObject

    /*
     * Keeps a profile's library of playlists and bookmarks up to date, loading data through the shared
     * Accounts client. refreshPlaylist replaces a preview-only playlist with its completed form while
     * holding libraryLock. It drops the result if the profile, the opened playlist or the screen
     * changed meanwhile. playlistMembership answers locally when every playlist has items. Otherwise
     * it asks the membership endpoint and falls back to the full library on a 404.
     */

    fun openPlaylist(id: String) {
        openedPlaylist = id
        go(Screen.PLAYLIST)
    }

    fun refreshPlaylist() {
        // Profile and playlist are captured before the work starts, so the checks inside can
        // detect that the user navigated away.
        val viewedProfile = profile ?: return
        val viewedPlaylist = openedPlaylist ?: return
        work {
            libraryLock.withLock {
                if (viewedProfile != profile || viewedPlaylist != openedPlaylist || screen != Screen.PLAYLIST) {
                    return@work
                }

                val current = array(library.optJSONArray("playlists"))
                val preview = current
                    .firstOrNull { text(it, "id") == viewedPlaylist }
                    ?.takeIf { it.has("preview") }
                // A playlist that is absent, or already complete because it has no preview key,
                // triggers a full library reload instead.
                if (preview == null) {
                    readLibrary(viewedProfile)
                    return@work
                }

                val completed = accounts.call("/v1/profiles/$viewedProfile/playlists/$viewedPlaylist") as JSONObject
                // The user may have moved on while the playlist was loading.
                if (viewedProfile != profile || viewedPlaylist != openedPlaylist || screen != Screen.PLAYLIST) {
                    return@work
                }

                // Builds a new object holding every top-level key, so library is swapped as a
                // whole rather than edited in place.
                val updated = JSONObject(library, library.keys().asSequence().toList().toTypedArray())
                // Identity comparison replaces exactly the preview entry and leaves the other
                // playlists untouched.
                updated.put("playlists", JSONArray(current.map { if (it === preview) completed else it }))
                library = updated
            }
        }
    }

    suspend fun playlistMembership(media: Media): Set<String> {
        val signedProfile = profile ?: throw ApiFailure(401)
        val playlists = array(library.optJSONArray("playlists"))
        // An empty playlist list also passes all(), so an empty library yields an empty set
        // without any network call.
        if (playlists.all { it.has("items") }) {
            return matchingPlaylists(media, playlists)
        }

        try {
            val membership = accounts.call(
                "/v1/profiles/$signedProfile/playlist-membership/${media.identity}",
            ) as JSONArray
            return (0 until membership.length()).map { membership.getString(it) }.toSet()
        } catch (error: ApiFailure) {
            // Only a 404 falls through to the full-library path; every other failure reaches the
            // caller.
            if (error.status != 404) {
                throw error
            }
        }

        // Without the membership endpoint, match against the full library instead.
        val fullLibrary = accounts.call("/v1/profiles/$signedProfile/library") as JSONObject
        return matchingPlaylists(media, array(fullLibrary.getJSONArray("playlists")))
    }

    private fun matchingPlaylists(media: Media, playlists: List<JSONObject>): Set<String> {
        return playlists
            .filter { playlist ->
                array(playlist.optJSONArray("items")).any { item -> Media.parse(item).matches(media) }
            }
            .map { it.getString("id") }
            .toSet()
    }

    fun favoriteEntry(media: Media): JSONObject? {
        val bookmarks = array(library.optJSONArray("bookmarks"))
        // Returns the first bookmark matching the media, or null when none matches.
        return bookmarks.firstOrNull { item -> Media.parse(item).matches(media) }
    }

    /*
     * Edits the current profile's remote library, adding or removing a favorite bookmark and creating
     * playlists. A mutex serializes every library change, and each change rechecks or captures the
     * profile, so an edit never lands on a profile switched to meanwhile.
     */

    fun toggleFavorite(media: Media) {
        // A tap during a save in progress is dropped, not queued.
        if (media.localOnly || librarySaving) return
        val id = profile ?: return
        librarySaving = true
        work {
            try {
                libraryLock.withLock {
                    // The profile may have changed while waiting for the lock.
                    if (id != profile) return@withLock
                    val entry = favoriteEntry(media)
                    if (entry != null) {
                        accounts.call("/v1/profiles/$id/bookmarks/${entry.getString("id")}", "DELETE")
                    } else {
                        accounts.call("/v1/profiles/$id/bookmarks/${media.identity}", "PUT",
                            JSONObject().put("title", media.title).put("folders", JSONArray()))
                    }
                    readLibrary(id)
                }
            } finally {
                // Cleared in finally, so a failed request does not block later toggles.
                librarySaving = false
            }
        }
    }

    suspend fun createPlaylist(name: String): String = libraryLock.withLock {
        val id = profile ?: throw ApiFailure(401)
        // Ids from before the POST, so recovery can tell a new playlist from an old one.
        val known = library.optJSONArray("playlists").array().mapNotNull { it.text("id") }.toSet()
        val path = "/v1/profiles/$id/playlists"
        val playlist = try {
            accounts.call(path, "POST", JSONObject().put("name", name)) as JSONObject
        } catch (e: IOException) {
            // Client errors are rethrown: 409 is rethrown, while 503 or a plain IOException goes
            // to the lookup.
            if (e is ApiFailure && e.status < 500) throw e
            // The request may still have gone through: look for exactly one new playlist with this name.
            readLibrary(id).optJSONArray("playlists").array().singleOrNull {
                it.text("id") !in known && it.text("name") == name
            } ?: throw e
        }
        val playlistId = playlist.getString("id")
        // The cache is patched only if the profile is unchanged and the playlist is not already
        // listed.
        if (id == profile && library.optJSONArray("playlists").array().none { it.text("id") == playlistId }) {
            // The toString round trip copies the library, so the old object is replaced rather
            // than mutated.
            val updated = JSONObject(library.toString())
            updated.put("playlists", (updated.optJSONArray("playlists") ?: JSONArray()).put(playlist))
            library = updated
        }
        playlistId
    }

    /*
     * Serializes playlist edits behind one mutex. Adding reads the full playlist, appends the item
     * unless it is already there, writes the list back and reloads the library. Deleting calls the API
     * and then reloads. Both stop if the active profile changes while they run.
     */
    // Adding a media item to a playlist and deleting a playlist.

    suspend fun addToPlaylist(id: String, media: Media) {
        libraryLock.withLock {
            fun findPlaylist(): JSONObject? =
                library.optJSONArray("playlists").array().firstOrNull { it.text("id") == id }

            val profile = this@LanladexModel.profile ?: throw ApiFailure(401)
            // A conflicting concurrent edit is retried once after reloading the library.
            repeat(2) { attempt ->
                if (this@LanladexModel.profile != profile) throw ApiFailure(401)
                val summary = findPlaylist() ?: throw ApiFailure(404)
                val playlist = fullPlaylist(profile, summary)
                val list = playlist.optJSONArray("items").array()
                // An item already present ends the call without a write, so repeated adds store
                // one entry.
                if (list.any { Media.parse(it).matches(media) }) return
                val entry = JSONObject()
                    .put("id", media.identity)
                    .put("title", media.title)
                try {
                    updatePlaylist(profile, playlist, JSONArray(list + entry))
                    readLibrary(profile)
                    return
                } catch (failure: ApiFailure) {
                    // Only a 409 on attempt 0 is swallowed. For example, 409 then success means
                    // two updates with a reload between them, while a second 409 or any other
                    // status propagates.
                    if (failure.status != 409 || attempt != 0) throw failure
                    readLibrary(profile)
                }
            }
        }
    }

    fun deletePlaylist(playlistId: String) = work {
        val profile = this@LanladexModel.profile ?: return@work
        libraryLock.withLock {
            // The profile was read before waiting on the lock, so a switch during the wait skips
            // the delete.
            if (profile == this@LanladexModel.profile) {
                accounts.call("/v1/profiles/$profile/playlists/$playlistId", "DELETE")
                readLibrary(profile)
            }
        }
        // The app leaves the playlist screen only when it is still showing the deleted list for
        // the same profile.
        if (
            this@LanladexModel.profile == profile &&
            screen == Screen.PLAYLIST &&
            openedPlaylist == playlistId
        ) go(Screen.LIBRARY)
    }

    /*
     * Pushes playlist edits to the server and re-reads the library, and fetches remote pair lists into
     * shared state. libraryLock and pairsLock make overlapping calls of each kind run one at a time.
     * Each path notes the profile or device first and drops the work once it has changed. Failures
     * other than cancellation are logged.
     */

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

    internal suspend fun updatePairs(refreshNames: Boolean = false) = pairsLock.withLock {
        val id = accounts.device
        val loaded = accounts.call("/v1/remote/pairs").let(::array)
        // The device may have changed while the request was running; its result is then stale.
        if (accounts.device != id) return@withLock
        val hadTv = tvControls
        // This is read from the previous list before it is replaced, so sendState runs only when
        // no earlier pair was confirmed.
        val hadConfirmedPair = pairs.any { it.optBoolean("confirmed") }
        // Comparing serialized forms leaves pairs untouched when nothing changed, which avoids a
        // needless state write.
        if (pairs.map(JSONObject::toString) != loaded.map(JSONObject::toString)) pairs = loaded
        pairsLoaded = true
        castListError = false
        if (!hadConfirmedPair) sendState()
        if (!canSearchRutracker()) searchReleases = searchReleases.filter { !it.privateSource }
        // Remote controls are reset only when tvControls changes from true to false, and probeTv
        // runs only on the opposite change.
        if (hadTv && !tvControls) resetRemoteControls()
        if (!hadTv && tvControls) probeTv()
        val pairedTvs = loaded.mapTo(HashSet()) { it.getString("tv_id") }
        // Receivers of TVs no longer paired are dropped, and a pair's tv_name is kept for its TV.
        castReceivers = castReceivers.filterKeys { it in pairedTvs } + loaded.mapNotNull { pair ->
            val tvId = pair.getString("tv_id")
            pair.text("tv_name")?.let { tvId to CastReceiverInfo(it, castReceivers[tvId]?.kind) }
        }
        // A selected pair that is gone (revoked on either side) is no longer the playback device.
        if (selectedPairId != null && loaded.none { it.text("id") == selectedPairId }) setPlaybackDevice(null)
    }

    /*
     * Drives pairing a phone with a TV: it fetches a display code that expires, submits a six-digit
     * code, and waits for the new pair to become selected. Each network step records accounts.device
     * first and drops the response if the device changed during the call. Busy flags block overlapping
     * requests and are reset in finally. The expiry and selection jobs are cancelled before being
     * replaced, so at most one of each runs.
     */

    fun code(): Job = work {
        if (pairingCodeBusy) return@work
        val device = accounts.device ?: return@work
        pairingCodeBusy = true
        try {
            val response = accounts.call("/v1/remote/code", "POST") as JSONObject
            // Ignore a code that was issued while a different device was active.
            if (accounts.device != device) return@work
            // The old timer must stop first, or it would blank the new code early.
            pairingCodeExpiry?.cancel()
            pairingCode = response.getString("code")
            pairingCodeExpiry = viewModelScope.launch {
                // Drop the code once its lifetime has run out.
                delay(response.optLong("expires_in") * 1000L)
                pairingCode = ""
            }
        } finally { pairingCodeBusy = false }
    }

    fun showPairingDialog(open: Boolean) {
        // Clearing on both open and close means a reopened dialog never shows an old error.
        pairingError = null
        pairingDialogOpen = open
    }

    internal fun cancelPairSelection() {
        pairSelectionId = null
        pairSelectionJob?.cancel()
        pairSelectionJob = null
    }

    private fun selectAfterPairing(id: String, device: String) {
        cancelPairSelection()
        pairSelectionId = id
        pairSelectionJob = viewModelScope.launch {
            // Keep the pending selection for at most two minutes.
            withTimeoutOrNull(120000L) {
                awaitPairingConfirmation(device, id)
            }
            pairSelectionId = null
            pairSelectionJob = null
        }
    }

    fun pair(code: String): Job = work {
        // Only exactly six ASCII digits pass, so "12345" and "12345a" are ignored.
        if (submittingPair || code.length != 6 || code.any { it !in '0'..'9' }) return@work
        val currentDevice = accounts.device ?: return@work
        submittingPair = true
        pairingError = null
        try {
            val response = accounts.call("/v1/remote/pairs", "POST", JSONObject().put("code", code)) as JSONObject
            if (currentDevice != accounts.device) return@work
            showPairingDialog(false)
            selectAfterPairing(response.getString("id"), currentDevice)
        } catch (exception: IOException) {
            // Errors are shown only while the dialog is open and the account is connected.
            if (!pairingDialogOpen || !accounts.connected) throw exception
            // A plain IOException has a null status and gets the generic message.
            val status = (exception as? ApiFailure)?.status
            pairingError = when (status) {
                404 -> "Код не найден. Получите новый код на телевизоре."
                409 -> "Телевизор уже сопряжён. Удалите прежнюю пару на телевизоре, чтобы подключить другой телефон."
                429 -> "Слишком много попыток. Попробуйте через две минуты."
                else -> "Не удалось подключиться. Проверьте соединение и повторите."
            }
        } finally { submittingPair = false }
    }

    fun pairAction(id: String, revoke: Boolean): Job = work {
        // Revoking the pair that is waiting for selection stops that wait.
        if (revoke && pairSelectionId == id) cancelPairSelection()
        org.lanladex.app.pairAction(revoke, this@LanladexModel, id)
    }

    fun play(media: Media) {
        // With a TV chosen, the title goes to it; beginRemotePlay plays it here when that TV is offline.
        selectedPairId?.let { return beginRemotePlay(media, it, true) }
        versions(media)
    }

    /*
     * Sends a "play" command for a media item to a paired remote device over the WebSocket and records
     * the outcome in view-model state. beginRemotePlay registers a fresh command id with an
     * acknowledgement deferred in pendingRemotePlay, refreshes pairing state when needed, sends the
     * JSON command and waits up to five seconds for that deferred to be completed elsewhere. When
     * tvOnline is explicitly false it may fall back to local playback through
     * selectPlaybackDevice(null) and versions. The finally block reports whether remote playback
     * opened and releases the pending command.
     */

    private fun beginRemotePlay(
        media: Media,
        target: String,
        allowLocalPlayback: Boolean,
        deferred: CompletableDeferred<Boolean>? = null,
    ) {
        if (media.localOnly) {
            note = "Сначала привяжите запись к карточке."
            return
        }
        val playProfile = profile ?: return
        // Only one remote play may wait for acknowledgement at a time; a second request is
        // dropped, and on this and the earlier returns the caller's deferred is never completed.
        if (pendingRemotePlay != null) return
        detailsJob?.cancel()
        detailsJob = viewModelScope.launch {
            val commandId = UUID.randomUUID().toString()
            val acknowledgement = CompletableDeferred<Boolean>()
            pendingRemotePlay = commandId to acknowledgement
            var opened = false
            busy = true
            note = playbackPair?.let { "Отправляем на ${castDeviceName(it)}…" }.orEmpty()
            try {
                if (playbackPair == null || !connectedToRemote) {
                    try {
                        updatePairs()
                    } catch (_: IOException) {
                        // A failed refresh leaves the current pairing state in place.
                    }
                }
                // The refresh can suspend, so this stops if the profile changed or another device
                // was selected meanwhile.
                if (profile != playProfile || selectedPairId != null && selectedPairId != target) return@launch
                // tvOnline is nullable: only an explicit false leads to local fallback, while null
                // goes on to the pair check below.
                if (tvOnline == false) {
                    if (!allowLocalPlayback) return@launch
                    selectPlaybackDevice(null)
                    versions(media)
                    return@launch
                }
                val pair = playbackPair
                if (pair == null || !connectedToRemote) {
                    note = "Устройство недоступно. Проверьте его в разделе «Трансляция»."
                    return@launch
                }
                val command = JSONObject()
                    .put("type", "play")
                    .put("pair_id", pair.getString("id"))
                    .put("command_id", commandId)
                    .put("item_id", media.id)
                    .put("title", media.title)
                    .put("profile_id", playProfile)
                // media_id is sent only to pairs that report canonical_play.
                if (pair.optBoolean("canonical_play")) {
                    command.put("media_id", media.mediaId)
                }
                val delivered = if (socket?.send(command.toString()) == true) {
                    // Wait up to five seconds for the device to acknowledge the command;
                    // null means it did not answer in time.
                    withTimeoutOrNull(5_000) { acknowledgement.await() }
                } else false
                if (delivered != true && selectedPairId == target) {
                    // Refresh the pairing state before deciding on local playback.
                    try {
                        updatePairs()
                    } catch (_: IOException) {
                        // Ignored; the checks below use the current state.
                    }
                }
                // Local fallback after a failed send happens only if the refresh still shows the
                // same profile, the same target selected and that device offline.
                if (delivered != true && profile == playProfile && selectedPairId == target && tvOnline == false) {
                    if (!allowLocalPlayback) return@launch
                    selectPlaybackDevice(null)
                    versions(media)
                    return@launch
                }
                // Compares against the id of the pair actually used, so a selection change during
                // the wait discards the result.
                if (profile != playProfile || selectedPairId != pair.getString("id")) return@launch
                when (delivered) {
                    true -> {
                        opened = true
                        note = ""
                        remoteStatus = "На ${castDeviceName(pair)} · ${media.title}"
                        remoteOpeningUntil = SystemClock.elapsedRealtime() + 30_000
                        val artwork = remoteMediaArtwork(media)
                        // Keeps the existing remotePlayback when it already matches this item and
                        // only swaps in the new artwork; otherwise a new one is created.
                        remotePlayback = remotePlayback?.takeIf { media.matchesRemoteItem(it.itemId) }?.copy(media = artwork)
                            ?: RemotePlayback(media.id, artwork)
                        remoteControlsOpen = true
                    }
                    false -> note = "Устройство не приняло команду. Проверьте его в разделе «Трансляция»."
                    null -> note = "Устройство не ответило. Проверьте его в разделе «Трансляция»."
                }
            } finally {
                // Always report the outcome and release the pending command.
                deferred?.complete(opened)
                // Clears the slot only if it still belongs to this command.
                if (pendingRemotePlay?.first == commandId) pendingRemotePlay = null
                // When this job was cancelled by a newer launch, busy is left set because the
                // newer job owns it.
                if (isActive) busy = false
            }
        }
    }

    /*
     * Drives casting and remote control of a paired TV, including requests that arrive from a watch. A
     * watch play request is accepted only after several checks: the caller must still own the session,
     * the pairings are refreshed, and the receiver is selected. It then waits a bounded time for
     * remote playback to confirm. Library reads turn bookmarks and playlists into Media lists. Control
     * commands go through sendRemote, and wake requests are tracked by id so a later timer reports
     * failure only while that same request is still pending.
     */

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
            .sortedBy { it.episode }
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
        return sendRemote("seek", position = target)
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
        if (sendRemote("seek", position = target)) {
            // Resetting updatedAt makes watchControl's elapsed estimate start from the new target.
            remotePlayback = remote.copy(position = target, updatedAt = SystemClock.elapsedRealtime())
        } else remoteFeedback = "Телевизор не подключён."
    }

    /*
     * Drives a paired TV as a remote control: it steps playback back one episode and changes the TV
     * volume by sending JSON commands over the shared socket. Volume changes are debounced in a single
     * job, and an (id, level) request token marks the latest change so that only that change clears
     * the token and triggers a fresh probe. Commands go out only while connected to the remote and
     * while the TV is not known to be offline.
     */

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
            val catalogSeriesId = series.id.substringAfterLast(':').toIntOrNull() ?: return@launch
            // Picks the highest episode below the current one, so at episode 3 of 1..5 it chooses
            // 2.
            loadSeason(series, catalogSeriesId, season)
                .filter { (it.episode ?: 0) < episode }
                .maxByOrNull { it.episode ?: 0 }
                // Otherwise take the last episode of the nearest earlier season.
                ?: data.optJSONArray("seasons")
                    ?.let { seasons -> (0 until seasons.length()).map { seasons.optInt(it) } }
                    .orEmpty()
                    .filter { it in 1 until season }
                    .maxOrNull()
                    ?.let { earlierSeason ->
                        loadSeason(series, catalogSeriesId, earlierSeason).maxByOrNull { it.episode ?: 0 }
                    }
        } catch (_: IOException) {
            // A network failure is treated like having no previous episode, so the user gets the
            // unavailable message.
            null
        }
        // Drops the result if the pair, the profile or the playing item changed while loading.
        if (selectedPairId != pairId || profile != owner || remotePlayback?.itemId != playback.itemId) return@launch
        if (previous == null) remoteFeedback = "Предыдущая серия недоступна." else play(previous)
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

    /*
     * Handles the remote-control side of playback: it clears remote state, works out which media a
     * remote item refers to, adds show artwork to episodes, and reports local player state over a
     * websocket. loadRemoteMedia keys its background job by profile and item. It cancels any earlier
     * job and writes a result back only while the profile, pair and item still match. Every socket
     * detach increments socketGeneration, and each callback passes on the generation captured when its
     * socket was opened, so callbacks from older sockets can be told apart. sendState reads the player
     * and TV volume at the moment it sends.
     */
    // Remote playback: resetting the remote controls, matching and enriching remote media, refreshing
    // episode details in the background, and sending state and reconnecting the socket.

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
        return (known ?: Media(item, parsed.title, seriesMediaId = series)).copy(
            kind = "episode", season = season, episode = number, seriesMediaId = series, mediaId = parsed.mediaId,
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

    internal fun sendState(pairID: String? = null, replyTo: String? = null, wake: Boolean? = null) {
        // A broadcast (pairID null) is sent only when at least one pair is confirmed.
        if (!connectedToRemote || pairID == null && pairs.none { it.optBoolean("confirmed") }) return
        val ws = socket ?: return
        val item = active?.media?.takeUnless { it.localOnly }
        val state = JSONObject().put("type", "state").put("pair_id", pairID)
            .put("command_id", UUID.randomUUID().toString()).put("item_id", item?.identity)
            .put("playing", item != null && player.isPlaying)
            .put("position_ms", if (item != null) player.currentPosition.coerceAtLeast(0L) else 0L)
            .put("duration_ms", if (item != null) player.duration.coerceAtLeast(0L) else 0L)
            .put("audio", tvDevice.volume(tvPlayerVolume)?.let(TvVolume::json))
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
            { reconnectSocketDropped(this@LanladexModel, generation, it) },
            { reconnectSocketConnected(this@LanladexModel, generation) })
        if (loggedIn) refreshPairs()
    }

    /*
     * Dispatches remote-control JSON messages by their "type" field into playback actions on one
     * shared ExoPlayer, profile switching, TV wake and volume changes, and completion of a pending
     * remote play request. TV control commands reply with a state message that carries the sender's
     * pair and command ids, and volume changes also send an unaddressed state. The work launcher runs
     * suspend actions in viewModelScope and shows failures as toasts, and logFailure writes a one-line
     * warning. onCleared detaches the socket, releases the player and torrent cache, closes history,
     * then calls the superclass.
     */
    // Handling of incoming remote-control messages, TV volume control, failure logging and the
    // launcher for background work.

    fun receive(message: JSONObject) {
        when (message.optString("type")) {
            "state" -> receiveRemoteState(message)
            "play" -> {
                tvDevice.exitScreensaver()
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
                val mediaId = message.text("media_id")
                // Kind comes from the item id: "episode:7" or "a:episode:7" gives episode,
                // "a:tv:3" gives tv, anything else gives movie.
                val kind = if (itemId.startsWith("episode:") || ":episode:" in itemId) "episode"
                    else if (":tv:" in itemId) "tv" else "movie"
                val selected = Media(
                    id = itemId,
                    title = title,
                    kind = kind,
                    mediaId = mediaId,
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
                    tvDevice.exitScreensaver()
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
            "set_volume", "wake", "probe" -> receiveTvControl(message, tvDevice)
            "ack" -> {
                val currentCommand = pendingRemotePlay
                // Acks for any other command id, or with no pending command, are dropped; a
                // missing "accepted" completes with false.
                if (currentCommand != null && message.text("command_id") == currentCommand.first) {
                    currentCommand.second.complete(message.optBoolean("accepted"))
                }
            }
        }
    }

    /**
     * A TV's state on the phone: what the selected TV plays, its volume and the answer to a wake or
     * volume command. A state addressed to another pair, or arriving with no TV selected (on the TV
     * itself), is ignored. While a play was just accepted the TV may still report nothing playing;
     * until remoteOpeningUntil that does not clear remotePlayback.
     */
    private fun receiveRemoteState(message: JSONObject) {
        val pair = playbackPair?.getString("id") ?: return
        if (message.text("pair_id")?.let { it != pair } == true) return
        val now = SystemClock.elapsedRealtime()
        TvVolume.read(message.optJSONObject("audio"))?.let { remoteAudio = it }
        message.text("reply_to")?.let { reply ->
            if (volumeRequest?.first == reply) volumeRequest = null
            if (wakeRequest == reply) {
                wakeRequest = null
                remoteFeedback = if (message.optBoolean("wake")) "" else "Телевизор не подтвердил пробуждение."
            }
        }
        val item = message.text("item_id")
        if (item == null) {
            if (now >= remoteOpeningUntil) remotePlayback = null
        } else {
            remoteOpeningUntil = 0
            // The artwork and title already known for this item stay; details load for a new one.
            val known = remotePlayback?.takeIf { it.itemId == item || it.media?.matchesRemoteItem(item) == true }
            remotePlayback = RemotePlayback(
                itemId = known?.itemId ?: item,
                media = known?.media,
                playing = if (message.has("playing")) message.optBoolean("playing") else null,
                position = message.optLong("position_ms").coerceAtLeast(0L),
                duration = message.optLong("duration_ms").takeIf { it > 0 },
                updatedAt = now,
            )
        }
        loadRemoteMedia(remotePlayback?.itemId)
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
            // workAction rethrows CancellationException, so cancelled jobs set no note; other
            // failures are logged and shown as the note.
            workAction(action)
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

    fun syncCastPlayback() {
        finishCastSync(); syncingCastPlayback = true
        castSync = viewModelScope.launch { runCastSync() }
    }

    private companion object {
        const val SUGGESTION_TTL = 120_000L
        const val CATALOG_EMPTY = "В каталоге ничего не найдено. Можно искать по источникам."
        const val CATALOG_UNAVAILABLE = "Каталог временно недоступен. Можно искать по источникам."
    }

    data class VariantResult(val releases: List<Release>, val status: String)
}
