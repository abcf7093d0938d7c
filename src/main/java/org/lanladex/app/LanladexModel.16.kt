/*
 * Shuts playback down and returns to the screen it came from, drives play/pause, seek and retry,
 * runs a sleep timer, and moves between episodes either inside the player or by reopening from the
 * catalog. An in-player episode switch sets switchingEpisode, completeOnNext and
 * episodePlaybackVersion, and finishEpisodeSwitch clears all three together. closePlayback reports
 * the attempt and checkpoints while active is still set, then clears it. localVersion is bumped on
 * close, so sampleCoverage ignores any media item left from an earlier session.
 */
package org.lanladex.app

import android.app.Application
import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Log
import android.util.LruCache
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException

// This file shows part of the LanladexModel class: playback shutdown, transport controls,
// the sleep timer, episode switching and the continue-series flow.
// Members used here that are declared in the other parts of the class:
//   var catalogResume: Int (private set)
//   var switchingEpisode: Boolean
//   val screen: Screen
//   val query: String
//   fun setNote(message: String)
//   val searching: Boolean
//   val suggesting: Boolean
//   val details: Media?
//   val episodes: List<Media>
//   val profile: String?
//   val loggedIn: Boolean
//   var nowPlaying: Media? (private set)
//   var position: Long (private set)
//   val duration: Long
//   fun setPlayerError(message: String)
//   fun setTimerStatus(status: String)
//   var autoplay: Boolean (private set)
//   fun go(next: Screen)
//   fun editQuery(value: String, refresh: Boolean)
//   fun loadPopular(...) with a defaulted Boolean parameter
//   fun versions(requested: Media)
//   fun openRelease(release: Release, forMedia: Media)
//   fun stopAutomatic()
//   fun stopCheckingOptions()
//   fun cancelRelease()
//   fun checkpoint(overridePosition: Long? = null, sendNow: Boolean = true, clientState: String? = null)
//   fun reportAttempt(completed: Boolean, playbackFailed: Boolean), both defaulted
//   fun refreshHistory(): Job
//   fun cleanCache(all: Boolean): Job
//   suspend fun clearAccount()
//   fun play(media: Media)
//   fun sendState(...) with all parameters defaulted
//   fun work(block: suspend () -> Unit): Job
class LanladexModel(application: Application) : AndroidViewModel(application) {
    internal val accounts: Accounts
    internal val prefs: SharedPreferences
    internal val engine: Mutex
    private val searchResults: LruCache<String, CachedSearch>
    private lateinit var playbackSync: PlaybackSync

    private lateinit var returnAfterPlayback: Screen
    private val player: ExoPlayer

    /**
     * Read when leaving an episode: only an unfinished one is marked complete on the next switch.
     */
    private var finished = false
    /**
     * Set at the start of an in-player switch and cleared by finishEpisodeSwitch.
     */
    private var completeOnNext = false
    private var episodePlaybackVersion: Long? = null

    private var currentPlayId: String? = null

    // Incremented on each close; compared with the id of the current media item.
    private var localVersion = 0L

    /**
     * Gates coverage sampling, and its absence marks the attempt as failed when playback closes.
     */
    internal var firstFrame = false
    private var metrics: AttemptMetrics? = null

    /**
     * Deadline on the elapsedRealtime clock; null when no timer is set or the timer runs to the
     * end of the episode.
     */
    private var timerUntil: Long? = null
    private var timerEpisode = false
    private var rebufferStarted: Long? = null

    /**
     * The open stream's selection; null means nothing is loaded, so seek does nothing and retry
     * falls back to nowPlaying.
     */
    internal var active: PlaySelection? = null

    private var detailsJob: Job? = null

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
        reportAttempt(playbackFailed = !firstFrame)
        metrics = null
        currentPlayId = null
        // Must run before active is cleared, because the client state reads active's kind. With
        // completeMovie on a movie it sends "close_movie". An episode gets null.
        checkpoint(
            clientState = if (completeMovie && active?.media?.kind == "movie") "close_movie" else null,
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
            if (cached != null && SystemClock.elapsedRealtime() - cached.checkedAt >= 120_000L) {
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
                setPlayerError("")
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
        setTimerStatus(if (timerEpisode) "До конца серии" else "$minutes мин")
    }

    fun stopTimer() {
        timerUntil = null
        timerEpisode = false
        setTimerStatus("")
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
            setPlayerError("")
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
        val currentEpisode = value as? JSONObject
        if (currentEpisode == null) {
            episodeMessage("В каталоге пока нет следующей серии.")
            return@work
        }
        // Series fields come from show. A tv show passes its own title and original, and an
        // episode passes on its series fields.
        val next = Media.parse(currentEpisode).copy(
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
            setPlayerError("В каталоге пока нет соседней серии.")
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
        setPlayerError("")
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
            setPlayerError(message)
        } else {
            setNote(message)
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
}
