/*
 * Uploads locally pending playback checkpoints to the signed-in cloud profile from a view model
 * coroutine. Rows are read on the IO dispatcher, each gets a new cloud session and a progress
 * save, and each receipt is written back locally. Holding cloudUpdates for the whole pass keeps
 * two flushes from overlapping.
 */
package org.lanladex.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class LanladexModel(application: Application) : AndroidViewModel(application) {
    private val checkpoints = Mutex()
    private val cloudUpdates = Mutex()
    private var active: PlaySelection? = null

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
}
