/*
 * Opens a chosen release in one long-lived ExoPlayer, choosing where to resume and which stream to
 * play. startFile reads the saved position from local history and from the cloud progress
 * endpoint. It then checks that the request is still current and may stop to raise an
 * edition-change prompt. Next it resolves a stream from one of several sources, and only then
 * resets per-playback state and starts the player. The localVersion counter ties these steps
 * together: it rejects stale requests and becomes each media item's id.
 */
package org.lanladex.app

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class LanladexModel(application: Application) : AndroidViewModel(application) {
    /**
     * Built once in init and reused for every file; startFile replaces its media source and never
     * creates a new player.
     */
    private val player: ExoPlayer

    init {
        player = ExoPlayer.Builder(application).build()
    }

    lateinit var accounts: Accounts
    lateinit var history: HistoryStore
    lateinit var torrentCache: TorrentResumeCache
    /**
     * Taken inside cloudUpdates while history is read, so the lock order is always cloudUpdates,
     * then checkpoints.
     */
    private val checkpoints = Mutex()
    lateinit var native: MediaCache
    private val cloudUpdates = Mutex()
    /**
     * In startFile this lock serializes resolveOrigin lookups.
     */
    val engine = Mutex()
    var active: PlaySelection? = null
        private set
    private var activePreferences: JSONObject? = null
    private var playbackSync: PlaybackSync? = null
    private var activeLiftAudioNames: Map<Int, String> = emptyMap()
    /**
     * Incremented once per started file; startFile captures it before suspending and abandons the
     * start if it changed meanwhile.
     */
    private var localVersion: Long = 0L
    private var episodePlaybackVersion: Long? = null
    private var lastLocal: Long = 0L
    private var lastSync: Long = 0L
    private var finished: Boolean = false
    private var nextRequested: Boolean = false
    var firstFrame: Boolean = false
    private var audioSelectionApplied: String? = null
    private var rebufferStarted: Long? = null
    private var startupTimeout: Job? = null
    var automaticPlay: AutomaticPlay? = null
    var verifiedPublicHash: String? = null
    /**
     * accounts, history, torrentCache and native must be assigned first. restart true plays from
     * zero, null allows the edition-change prompt, and false skips that prompt and resumes.
     */
    private suspend fun startFile(pick: PlaySelection, resumeFrom: Long?, restart: Boolean?) {
        val scope = scope()
        // A null profile skips the cloud request, so local-only media and logged-out users always
        // use local history.
        val profile = if (loggedIn && !pick.media.localOnly) this.profile else null
        val expectedVersion = localVersion
        val selection = pick
        val preferences = playbackPreferences(pick.media)
        val loaded = cloudUpdates.withLock {
            val local = checkpoints.withLock { withContext(Dispatchers.IO) { history.get(scope, pick.media) } }
            val cloud = profile?.let {
                // A 404 becomes an empty object, so the cloud counts as present with no position.
                // A 401 propagates, and any other API or IO failure yields null, so local history
                // is used.
                try { accounts.call("/v1/profiles/$it/progress/${selection.media.identity}") as JSONObject }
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
        // Rechecked after every suspension: same scope, no other file started, and resumeFrom
        // still openable.
        fun current() = scope() == scope &&
            this@LanladexModel.localVersion == expectedVersion &&
            (resumeFrom == null || canOpenRelease(resumeFrom))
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
            setEditionChange(EditionChange(pick, resumeFrom, loaded.position))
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
            val response = withContext(Dispatchers.IO) { resolveOrigin(selection, chosenDuration, loaded) }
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
        active = selection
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
        automaticPlay?.let { automatic -> startupTimeout = viewModelScope.launch { automaticStartupWatch(selection, this@LanladexModel, automatic, lampac, startAt, resumeFrom) } }
    }
}
