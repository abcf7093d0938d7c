/*
 * Drives search, title cards and resuming from history for the app's screens. search starts one
 * coroutine that runs a catalog lookup alongside a release search across providers, then sets a
 * status message from both results. title resets the card state, switches to the media screen and,
 * for TV, starts a details job. Each job is kept in a field so that a new request cancels the
 * earlier one first. accounts and providers are lateinit, so they must be set before any of these
 * methods run.
 */
package org.lanladex.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class LanladexModel(application: Application) : AndroidViewModel(application) {
    private lateinit var accounts: Accounts
    private lateinit var providers: TorrentProviders
    /**
     * Set only when a card is opened from outside the media, files or player screens, so moving
     * between cards keeps the first entry point.
     */
    private var previousScreen: Screen? = null
    private var openedMediaCard: String? = null
    private var searchJob: Job? = null
    private var suggestionJob: Job? = null
    private var detailsJob: Job? = null
    private var trailerJob: Job? = null

    fun search(includeReleases: Boolean) {
        val text = query.trim()
        if (text.isBlank()) return
        searchJob?.cancel()
        suggestionJob?.cancel()
        setSuggesting(false)
        searchReleases = emptyList()
        searchJob = viewModelScope.launch {
            setSearching(true)
            setSearchMessage("")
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
                val sourceMessage = providers.search(text, enabledSources(), ::unavailableSource)
                updateRutrackerAvailability()
                // The lookup is awaited here too because the includeReleases path skipped the
                // earlier await.
                metadata.await()
                // The branches are checked in order, so with no results at all a source failure is
                // reported ahead of a catalog retry.
                setSearchMessage(
                    when {
                        searchReleases.isEmpty() && catalog.isEmpty() && sourceMessage.isNotEmpty() -> "Источники недоступны: ${sourceMessage.joinToString()}."
                        searchReleases.isEmpty() && catalog.isEmpty() && metadataNeedsRetry.element -> "Каталог временно недоступен."
                        searchReleases.isEmpty() && catalog.isEmpty() -> "По запросу ничего не найдено."
                        sourceMessage.isNotEmpty() -> "Часть источников недоступна."
                        else -> ""
                    },
                )
            } finally {
                // A cancelled search leaves the flag alone, because the search that cancelled it
                // has already set searching to true.
                if (isActive) {
                    setSearching(false)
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
        setDetails(media)
        setTrailerUrl(null)
        setReleases(emptyList())
        setEpisodes(emptyList())
        setSelectedEpisode(null)
        go(Screen.MEDIA)
        loadTrailer(media)
        if (media.kind == "tv") {
            // The season comes from the resume row, or 1 when there is none.
            setActiveSeason(resumeRow(media)?.media?.season ?: 1)
            setSeasonNumbers(emptyList())
            detailsJob = viewModelScope.launch { titleDetails(media, resume) }
        }
    }

}
