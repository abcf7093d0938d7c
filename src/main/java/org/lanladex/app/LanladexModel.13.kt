/*
 * Finds playable versions of a media item by searching the tracker by title and asking the server
 * for variants. Offered releases are merged into one ranked list under a mutex. One background job
 * tracks variant discovery, and the checking flag is raised when it starts and cleared when it
 * ends or is stopped. When a version must be picked, the player screen opens with a message.
 */
package org.lanladex.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class LanladexModel(application: Application) : AndroidViewModel(application) {
    val accounts = Accounts(application)
    /**
     * The discovery launched by followVariantDiscovery, or null when none is running.
     */
    private var optionsJob: Job? = null
    /**
     * Serializes read-merge-write of releases so concurrent offers don't drop each other's
     * entries.
     */
    private val optionsLock = Mutex()
    val rutracker = Rutracker()
    private var returnAfterPlayback: Screen? = null

    /**
     * Cancels the job before clearing the flag, so the cancelled job's finally block sees it is
     * inactive and leaves the flag alone.
     */
    private fun stopCheckingOptions() {
        optionsJob?.cancel()
        optionsJob = null
        setCheckingOptions(false)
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
            val ranked = matches.sortedWith(compareByDescending<Release> { it.seeds }.thenByDescending { it.size })
            if (ranked.isNotEmpty()) return ranked.take(5)
        }
        return emptyList()
    }

    private fun followVariantDiscovery(
        media: Media,
        playId: String,
        previousSource: String,
        pending: Boolean,
        checkTracker: Boolean,
    ) {
        setCheckingOptions(true)
        optionsJob = viewModelScope.launch {
            try {
                coroutineScope {
                    runVariantDiscovery(checkTracker, pending, media, playId, previousSource)
                }
            } catch (_: IOException) {
            } finally {
                // Skipped when cancelled, because stopCheckingOptions has already reset the flag.
                if (isActive) setCheckingOptions(false)
            }
        }
    }

    private suspend fun mergeOffered(media: Media, previousSource: String, offered: List<Release>) {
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
        playId: String,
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
        setNowPlaying(media)
        finishEpisodeSwitch()
        setPlayerError(message)
        if (screen != Screen.PLAYER) go(Screen.PLAYER)
    }

}
