package org.lanladex.app

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Owns one ExoPlayer and records the current selection's playback progress, always locally and,
 * for a cloud profile with sendNow set, also to the server.
 */
class LanladexModel(application: Application) : AndroidViewModel(application) {
    /**
     * Guards only the local store writes.
     */
    private val checkpoints = Mutex()
    /**
     * Held for a whole launched save, so saves run one at a time in the order they queue.
     */
    private val cloudUpdates = Mutex()
    /**
     * Each checkpoint call captures this object, so replacing it later leaves queued saves on the
     * old one.
     */
    private var playbackSync = PlaybackSync()
    private val player: ExoPlayer = ExoPlayer.Builder(application).build()
    internal var active: PlaySelection? = null
    internal var firstFrame = false
    private var finished = false
    /**
     * Compared as a string with the player's mediaId: with 3 here, only an item whose mediaId is
     * "3" is checkpointed.
     */
    private var localVersion = 0L
    private var lastSync = 0L

    fun checkpoint(overridePosition: Long?, sendNow: Boolean, tag: String? = null) {
        val selection = active ?: return
        // Nothing is saved before the first frame or when the player holds a different item.
        if (!firstFrame || player.currentMediaItem?.mediaId != localVersion.toString()) return
        val user = scope()
        val cloudProfile = profile.takeIf { loggedIn && !selection.media.localOnly }
        val duration = player.duration.takeIf { it > 0 }
        // A non-positive duration counts as unknown, so the position is then kept as is; with a
        // duration of 120000 and a position of 125000, 120000 is saved.
        val loaded = (overridePosition ?: player.currentPosition).coerceAtLeast(0)
        val requested = duration?.let { minOf(it, loaded) } ?: loaded
        val version = localVersion
        val sync = playbackSync
        // Coverage is sampled only when the position comes from the player.
        if (overridePosition == null) sampleCoverage()
        // Torrent sources are keyed by the lowercased hash, the file index and startMs; others use
        // sourceKey(), which may give null and then no coverage.
        val release = selection.release.takeIf { selection.release.isTorrent }?.let {
            "torrent:${selection.hash.lowercase()}:${selection.file.index}:${selection.release.startMs}"
        } ?: selection.release.sourceKey()
        val sampledCoverage = duration?.let { length -> release?.let { source ->
            if (!selection.media.localOnly) sync.played.coverage(source, length, tag)
            else null
        } }
        // The value is read before the increment: a call that sees 5 sends 5 and leaves 6.
        val sequence = sync.sequence
        sync.sequence++
        val progress = History(
            media = selection.media,
            seconds = requested,
            duration = duration,
            watched = finished,
            originalPath = "${selection.hash}:${selection.file.index}",
            originalIndex = selection.file.index,
            revision = sync.revision,
            live = cloudProfile != null,
            edition = selection.release.editionId,
            coverage = sampledCoverage,
        )
        viewModelScope.launch {
            cloudUpdates.withLock {
                // Skip when the profile changed meanwhile or the cloud copy is in conflict.
                val currentActive = user == scope() && !sync.conflicted
                if (currentActive) {
                    // The revision is read again under the lock, because an earlier save may have
                    // changed it.
                    val saved = progress.copy(revision = sync.revision)
                    checkpoints.withLock { withContext(Dispatchers.IO) { storeLocal(user, saved) } }
                    if (cloudProfile != null && sendNow) {
                        // lastSync is set only if no newer item was loaded after this call.
                        if (localVersion == version) lastSync = SystemClock.elapsedRealtime()
                        val profilePath = "/v1/profiles/$cloudProfile"
                        val receipt = try {
                            // The session is started once per sync object; its id and revision are
                            // reused by later saves.
                            val sessionId = sync.session
                                ?: startCloudSession(profilePath, saved, sync.claimId).also {
                                    sync.revision = it.revision
                                    sync.session = it.id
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
                                sync.conflicted = true
                                refreshHistory()
                            } else if (sync.revision != saved.revision) {
                                // For other failures, the copy is stored again only if starting a
                                // session changed the revision.
                                checkpoints.withLock {
                                    withContext(Dispatchers.IO) { storeUpdated(user, saved, sync) }
                                }
                            }
                            return@withLock
                        }
                        // The server's revision becomes the base for the next save.
                        sync.revision = receipt.revision
                        checkpoints.withLock {
                            withContext(Dispatchers.IO) { storeReceipt(user, receipt, saved) }
                        }
                    }
                }
            }
        }
    }

}
