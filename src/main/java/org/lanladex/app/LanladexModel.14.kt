/*
 * Drives the start of playback for a chosen release. openRelease first registers a play on the
 * server, then hands a queue of candidate releases to advanceAutomatic, which opens each one
 * through openVariant until one starts or a 30-second deadline passes, and then falls back to the
 * variant picker. openVariant resets the current player state, builds attempt metrics and launches
 * startFile as a job tied to the current releaseRequest. Every job captures releaseRequest and
 * cancelRelease increments it, so stale jobs see a mismatch. chooseFile and chooseEdition restart
 * startFile using the stored release, media and request.
 */
package org.lanladex.app

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class LanladexModel(application: Application) : AndroidViewModel(application) {
    private val accounts = Accounts(application)
    private val player = ExoPlayer.Builder(application).build()

    private var metrics: AttemptMetrics? = null
    var active: PlaySelection? = null
    /**
     * Incremented each time the player is stopped and active is cleared.
     */
    private var localVersion: Long = 0
    /**
     * Counter that cancelRelease increments; jobs compare their captured copy with it to tell
     * whether they are still the latest request.
     */
    var releaseRequest: Long = 0
    private var variantStarted: Long = 0
    private var currentPlayId: String? = null
    var automaticPlay: AutomaticPlay? = null
    var selectedHash: String? = null

    private var returnAfterPlayback: Screen? = null

    private var releaseJob: Job? = null
    private var detailsJob: Job? = null
    private var startupTimeout: Job? = null
    private var selectedRelease: Release? = null
    private var releaseMedia: Media? = null
    private var completeOnNext = false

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
            var client: String? = "${UUID.randomUUID()}"
            try {
                accounts.call(
                    "/v1/profiles/$callerProfile/plays", "POST", JSONObject()
                        .put("play_id", client).put("media_id", mediaId)
                        .put("segments", true).put("codecs", codecs)
                )
            } catch (e: IOException) {
                client = null
            }
            // Drops the result if the job was cancelled or the profile changed while the request
            // was in flight.
            if (!isActive || profile != callerProfile) return@launch
            // The queue holds only this release, the deadline is 30 seconds from now, and the play
            // id may be null when registration failed.
            val attempt = AutomaticPlay(
                forMedia, ArrayDeque(listOf(release)),
                SystemClock.elapsedRealtime() + 30_000, client, true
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

    private fun stopAutomatic() {
        automaticPlay = null
        startupTimeout?.cancel()
        startupTimeout = null
    }

    private fun advanceAutomatic(attempt: AutomaticPlay) {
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
                startFile(PlaySelection(media, release, selectedHash, null), request, episodeSwitch)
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

}
