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
package org.lanladex.app

import android.app.Application
import android.media.MediaCodecList
import android.os.SystemClock
import android.util.Log
import android.util.LruCache
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Listener callbacks and `viewModelScope` coroutines all update the fields below; `viewModelScope`
 * runs on the main dispatcher, so a coroutine only gives way to other code at its suspension
 * points.
 */
class LanladexModel(app: Application) : AndroidViewModel(app) {
    /**
     * The selection now on screen. While it is null, the tick skips all work and the stall and
     * end-of-playback handling in the listeners is off.
     */
    internal var active: PlaySelection? = null
    internal var automaticPlay: AutomaticPlay? = null
    /**
     * Compared with `localVersion` on the first frame; `finishEpisodeSwitch` only runs when they
     * are equal.
     */
    private var episodePlaybackVersion: Long? = null
    /**
     * Set once the ended state has been handled. It keeps that branch from running twice and stops
     * the pause-triggered checkpoint after the end.
     */
    private var finished = false
    /**
     * Becomes true on the first rendered frame whose media id matches `localVersion`. Stall timing
     * and end handling wait for it. Until it is set, a player error goes to the next automatic
     * variant instead of showing a message.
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
     */
    private var localVersion = 0L
    private var metrics: AttemptMetrics? = null
    /**
     * Stops `nextEpisode` from being called more than once from the ended state.
     */
    private var nextRequested = false
    /**
     * Start of the current stall, or null when playback is not stalled. Only the first buffering
     * state of a stall sets it, so its length is measured from the start.
     */
    private var rebufferStarted: Long? = null
    /**
     * When set, reaching the end of the episode stops the timer and pauses instead of going to the
     * next episode.
     */
    private var timerEpisode = false
    private var timerUntil: Long? = null
    /**
     * Base time for the startup time passed to `observeStartup` on the first frame.
     */
    private var variantStarted = 0L

    /**
     * The lambda reads `profile` each time it is called, so it returns the current profile rather
     * than the value at construction.
     */
    internal val accounts = Accounts(app) { profile }
    private val updates = UpdateCoordinator(app, viewModelScope)

    internal val rutracker = Rutracker(app)
    private val providers = TorrentProviders(accounts, rutracker)
    /**
     * Lists decoders only (encoders are filtered out). The list is built on first access, not when
     * the model is created.
     */
    private val codecs by lazy {
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.filterNot { it.isEncoder }
    }
    internal val torrentCache = TorrentResumeCache(app)
    internal val native = MediaCache(app, torrentCache)
    internal val history = HistoryStore(app)
    /**
     * Mode 0 is `MODE_PRIVATE`. The same file stores `maxVideoHeight`, `audioLanguage`, `profile`,
     * `tv_player_volume` and `autoplay`.
     */
    internal val prefs = app.getSharedPreferences("lanladex", 0)

    /**
     * Serialises `native.release` and `native.reserve`, so that freeing one torrent and reserving
     * space for another cannot interleave.
     */
    internal val engine = Mutex()
    private val checkpoints = Mutex()
    private val cloudUpdates = Mutex()
    private val optionsLock = Mutex()
    private var checkingOptions by mutableStateOf(false)
    private var editionChange by mutableStateOf<String?>(null)
    private val browseQueries = mutableMapOf<Screen, String>()

    /**
     * A `LinkedHashMap`, so iteration keeps insertion order.
     */
    private val shelves = object : LinkedHashMap<Screen, List<Release>>() {}
    /**
     * Keeps at most 16 entries; once full, adding one evicts the least recently used.
     */
    private val catalogPositions = LruCache<String, Pair<Int, Int>>(16)
    private var catalogResume by mutableIntStateOf(0)
    /**
     * Keeps at most 12 cached searches, evicted by least recent use.
     */
    private val searchResults = LruCache<String, CachedSearch>(12)
    private var openedPlaylist by mutableStateOf<OpenedPlaylist?>(null)
    private var returnToCollection by mutableStateOf<Release?>(null)
    private var returnToMediaCard by mutableStateOf<Screen?>(null)
    private var previousScreen = Screen.HOME

    private var remoteOrigin = Screen.HOME
    private var activeLiftAudioNames: Map<Int, String> = emptyMap()
    private val preferenceWrites = Mutex()
    private var playbackSync = PlaybackSync(null)
    private var switchingEpisode by mutableStateOf(false)
    internal var selectedHash = ""
    private var returnAfterPlayback = Screen.SEARCH

    /**
     * Buffers at least 25 s and at most 50 s. Playback starts with 3.5 s buffered, or 7 s after a
     * stall. Loading also stops at 32 MiB (33,554,432 bytes), because time targets are not given
     * priority over the byte limit. Decoder fallback lets another decoder be tried when the first
     * one fails to start. A connection gets 5 s, and each read may wait up to 90 s.
     */
    val player: ExoPlayer = ExoPlayer.Builder(
        app, DefaultRenderersFactory(app).setEnableDecoderFallback(true),
    )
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

    var screen by mutableStateOf(Screen.HOME)
        private set

    var query by mutableStateOf("")
        private set

    var busy by mutableStateOf(false)
        private set

    var note by mutableStateOf("")
        private set

    var releases by mutableStateOf<List<Release>>(emptyList())

    var catalog by mutableStateOf<List<Release>>(emptyList())

    var searchReleases by mutableStateOf<List<Release>>(emptyList())
    var searching by mutableStateOf(false)
        private set
    var suggesting by mutableStateOf(false)
        private set
    var searchMessage by mutableStateOf("")
        private set
    var popular by mutableStateOf<List<Release>>(emptyList())
    var popularLoading by mutableStateOf(false)
        private set

    var popularSeries by mutableStateOf<List<Release>>(emptyList())
        private set
    var seriesLoading by mutableStateOf(false)
        private set
    var popularMessage by mutableStateOf("")
    var details by mutableStateOf<Release?>(null)
    var trailerUrl by mutableStateOf<String?>(null)
        private set
    var selectedEpisode by mutableStateOf<Episode?>(null)
        private set
    var activeSeason by mutableIntStateOf(1)
        private set
    var seasonNumbers by mutableStateOf<List<Int>>(emptyList())
        private set
    var episodes by mutableStateOf<List<Episode>>(emptyList())
        private set

    var files by mutableStateOf<List<TorrentFile>>(emptyList())

    /**
     * 0 is the default when nothing has been stored yet.
     */
    private var maxVideoHeight by mutableIntStateOf(prefs.getInt("maxVideoHeight", 0))
    private var audioLanguage by mutableStateOf(prefs.getString("audioLanguage", "rus").orEmpty())
    var publicSources by mutableStateOf<Set<String>>(emptySet())
    private val sourcePolicyLock = Mutex()
    private var rutrackerConnected by mutableStateOf(false)
    private var linkingHistory by mutableStateOf<String?>(null)
    private var historyRows by mutableStateOf<List<HistoryRow>>(emptyList())
    private var profiles by mutableStateOf<List<String>>(emptyList())

    private var accountLogin by mutableStateOf<AccountLogin?>(null)
    private var accountUiId by mutableStateOf<Long?>(null)

    private var profile by mutableStateOf(prefs.getString("profile", null))

    private var loggedIn by mutableStateOf(false)

    private var authBusy by mutableStateOf(false)
    private var library by mutableStateOf(JSONObject())

    var pairs by mutableStateOf<List<HibernatePairing>>(emptyList())
        private set

    var pairingCode by mutableStateOf("")
        private set
    private var pairingCodeBusy by mutableStateOf(false)

    private var pairingDialogOpen by mutableStateOf(false)
    private var pairingError by mutableStateOf<String?>(null)
    private var submittingPair by mutableStateOf(false)

    private var remoteControlsOpen by mutableStateOf(false)
    private var remotePlayback by mutableStateOf<RemotePlayback?>(null)
    private var syncingCastPlayback by mutableStateOf(false)

    private val pairsLock = Mutex()

    private var pairsLoaded by mutableStateOf(false)

    private var selectedPairId by mutableStateOf<String?>(null)

    private var pendingRemotePlay by mutableStateOf<PendingRemotePlay?>(null)

    private var castReceivers by mutableStateOf<Map<String, String>>(emptyMap())

    private val tvDevice = TvDeviceControls(app)

    /**
     * Clamped to 0..100 and divided by 100 in init, so 50 gives a player volume of 0.5 and a
     * stored 150 gives 1.0.
     */
    private var tvPlayerVolume = prefs.getInt("tv_player_volume", 100).coerceIn(0, 100)

    internal var remoteRetryDelayMs = 500L
    private var remoteAudio by mutableStateOf<String?>(null)
    private var volumeRequest by mutableStateOf<Int?>(null)
    private var remoteFeedback by mutableStateOf("")
    private var remoteStatus by mutableStateOf("")
    private var connectedToRemote by mutableStateOf(false)
    private var nowPlaying by mutableStateOf<String?>(null)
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
    var timerStatus by mutableStateOf("")
        private set
    var cacheBytes by mutableStateOf(0L)
        private set
    var volume by mutableStateOf(1f)
        private set

    var autoplay by mutableStateOf(prefs.getBoolean("autoplay", true))
        private set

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
                        if (torrent != null) engine.withLock { native.release(torrent.hash) }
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
                if (loggedIn) work { syncLibrary() }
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
                                    runCatching { native.reserve(positionMs, durationMs, buffered) }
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

    /**
     * Only three rating requests can hold a permit at the same time.
     */
    private val ratingRequests = Semaphore(3)
    /**
     * Up to 240 ratings entries, evicted by least recent use.
     */
    private val ratingCache = LruCache<String, CachedRatings>(240)
    /**
     * Maps a key to a rating request that is still running.
     */
    private val pendingRatings = mutableMapOf<String, Deferred<Map<String, Double>>>()
    /**
     * These properties come after the init block, so they are initialised only after it has run.
     * Code that init reaches synchronously, such as `restoreSession`, still sees them unset.
     */
    private val libraryLock = Mutex()
    private var librarySaving by mutableStateOf(false)
    private var castListError by mutableStateOf(false)
}
