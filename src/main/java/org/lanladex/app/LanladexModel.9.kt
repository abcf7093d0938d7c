/*
 * Loads a title's trailer link, the popular movie catalog and the popular series, and picks which
 * release versions of a title can be played. The two catalog loaders each run in a job, keep their
 * own timestamp and skip a call while their job is still active or their last success is under 45
 * minutes old, unless forced. Each popular movie is paired with its first catalog release or an
 * archive release. Version picking filters releases down to the enabled sources.
 */
package org.lanladex.app

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// This part covers loading the trailer, the popular catalog and the popular series,
// and picking the release versions for a title.
// Members used here and declared in other parts:
//   var popular: List<Pair<Media, Release?>> (private set)
//   internal val publicSources: Set<String>
//   private fun enabledSources(): Set<String>
//   val loggedIn: Boolean
//   private fun work(action: suspend () -> Unit): Job
//   private var popularLoading: Boolean
//   private var popularSeries: List<Media>
//   private var seriesLoading: Boolean
//   private var popularMessage: String
//   private var trailerUrl: String?
class LanladexModel(application: Application) : AndroidViewModel(application) {
    internal val accounts: Accounts

    private var trailerJob: Job? = null
    /**
     * Set from elapsedRealtime after a successful load only, so a failed load is retried on the
     * next call; null means the next call always loads.
     */
    private var popularCheckedAt: Long? = null
    private var seriesCheckedAt: Long? = null
    private var popularJob: Job? = null
    private var seriesJob: Job? = null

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
                val json = accounts.call("/v1/catalog/popular")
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
                val json = accounts.call("/v1/catalog/popular?kind=tv")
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

}

internal fun JSONObject.popularCandidates(): List<Media> = arrayAt("items").mapNotNull(JSONObject::toMedia)
internal fun JSONObject.popularSeriesCandidates(): List<Media> = arrayAt("series").mapNotNull(JSONObject::toMedia)
