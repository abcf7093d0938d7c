/*
 * Manages playback-variant discovery and the reporting of playback attempts for the player screen.
 * loadPlayerVariants merges server release options into the current list and then posts a
 * variant-impression batch. reportAttempt turns the current attempt metrics into a JSON record and
 * stores it in SharedPreferences under a key made from the profile and device. flushReports then
 * sends the stored records one by one and removes each record once its POST succeeds. History
 * linking records a row and moves to the search screen.
 */
package org.lanladex.app

import android.app.Application
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class LanladexModel(application: Application) : AndroidViewModel(application) {
    /**
     * Holds the running flush coroutine, so that flushReports starts at most one at a time.
     */
    private var reportJob: Job? = null
    internal var active: PlaySelection? = null
    /**
     * Measurements for the current attempt; reportAttempt does nothing while this is null.
     */
    private var metrics: AttemptMetrics? = null

    internal val accounts: Accounts
    internal val prefs: SharedPreferences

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

    private fun reportAttempt(failed: Boolean = false, cancelled: Boolean = false) {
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
        reportJob = viewModelScope.launch {
                var reports = objects(JSONArray(prefs.getString(key, "[]")))
                reports.forEach { report ->
                    try {
                        accounts.call("/v1/playback/plays/${report.get("play_id")}/attempts", "POST", JSONObject()
                            .put("attempt_id", report.get("attempt_id"))
                            .put("variant_id", report.get("variant_id"))
                            .put("first_frame_ms", report.opt("first_frame_ms"))
                            .put("selection", report.text("selection"))
                            .put("list_position", report.opt("list_position"))
                            .put("failed", report.optBoolean("failed"))
                            .put("cancelled", report.optBoolean("cancelled"))
                            .put("rebuffer_ms", report.optLong("rebuffer_ms"))
                            .put("watched_ms", report.optLong("watched_ms")))
                    } catch (e: LoginRequired) {
                        // The flush stops at the first error, and the unsent records stay stored
                        // for the next flush.
                        return@launch
                    } catch (e: IOException) {
                        return@launch
                    }
                    // A record is removed only after its POST returns without throwing.
                    reports = reports.filterNot { it.text("attempt_id") == report.text("attempt_id") }
                    prefs.edit().putString(key, JSONArray(reports).toString()).apply()
                }
        }
    }

    fun startHistoryLink(row: History) {
        linkingHistory = row
        go(Screen.SEARCH)
        // Clears the search query so the user starts a fresh search to pick the link target.
        editQuery("")
    }

    fun cancelHistoryLink() {
        linkingHistory = null
    }

}
