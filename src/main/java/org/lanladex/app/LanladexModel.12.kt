/*
 * Picks a playable video version for a requested film or episode and starts automatic playback.
 * Each call to versions launches one job on viewModelScope and cancels the previous one. The job
 * first fills in missing series fields. It then merges releases from the variant lookup, the ready
 * versions and extra searches, and ranks them. Finally it either queues eligible versions into an
 * AutomaticPlay, opens a manual picker or shows a message. The busy, note, releases and
 * selectedEpisode fields are screen state that the job writes as it goes.
 */
package org.lanladex.app

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class LanladexModel(application: Application) : AndroidViewModel(application) {
    /**
     * Replaced on every successful pick; advanceAutomatic receives the same instance that is
     * stored here.
     */
    internal var automaticPlay: AutomaticPlay? = null
    /**
     * Only one selection job runs at a time, because versions cancels the old job before launching
     * a new one.
     */
    private var detailsJob: Job? = null
    internal val accounts: Accounts
    private val providers: TorrentProviders

    fun versions(requested: Media) {
        selectedEpisode = requested.takeIf { it.kind == "episode" }
        // Cancelling first keeps a slower, older job from overwriting releases or selectedEpisode
        // after a newer request.
        detailsJob?.cancel()
        stopCheckingOptions()
        releases = emptyList()
        detailsJob = viewModelScope.launch {
            busy = true
            note = "Подбираем видеодорожку…"
            try {
                var media = requested
                // Fill in missing series details from history or from the server
                if (media.kind == "episode" && media.mediaId != null &&
                    (media.seriesMediaId == null || media.seriesTitle.isNullOrBlank() || media.episodeLabel == null)
                ) {
                    // The history copy is preferred. The server is only called when the cached
                    // entry lacks the series id, the title or the episode label.
                    val cached = historyRows.firstOrNull { it.media.mediaId == media.mediaId }?.media
                    val details = if (cached?.seriesMediaId == null ||
                        cached?.seriesTitle.isNullOrBlank() ||
                        cached?.episodeLabel == null
                    ) {
                        try {
                            accounts.call("/v1/media/${media.mediaId}/series") as JSONObject
                        } catch (error: IOException) {
                            // A network error gives null, so the episode continues with whatever
                            // fields it already has.
                            null
                        }
                    } else null
                    val selected = details?.optJSONObject("selected_episode")
                    // Each field takes the first non-null value in order: request, then history,
                    // then server. For example, a null season with a cached season of 2 becomes 2.
                    media = media.copy(
                        season = media.season ?: cached?.season ?: selected?.number("season")?.toInt(),
                        episode = media.episode ?: cached?.episode ?: selected?.number("episode")?.toInt(),
                        seriesMediaId = media.seriesMediaId ?: cached?.seriesMediaId ?: details?.text("media_id"),
                        seriesTitle = media.seriesTitle ?: cached?.seriesTitle ?: details?.text("title"),
                        seriesOriginal = media.seriesOriginal ?: cached?.seriesOriginal ?: details?.text("original")
                    )
                    selectedEpisode = media
                }
                refreshSourcePolicy()
                val ready = readyVersions(media)
                // A discovery id is only created when the media has a server id. Otherwise it
                // stays null through the lookup and the AutomaticPlay.
                val discoveryId = media.mediaId?.let { UUID.randomUUID().toString() }
                val lookup = coroutineScope { variantLookup(media, discoveryId) }
                releases = rankedVersions(
                    media,
                    (lookup.first.releases + lookup.second + ready).distinctBy { it.id },
                    lookup.third?.text("source")
                )
                // This extra search only runs when nothing ranked so far is eligible. The flag
                // stops it from being repeated by background discovery later.
                val searchedRutracker = releases.none { eligible(it) } && canSearchRutracker()
                if (searchedRutracker) {
                    releases = rankedVersions(media, releases + rutrackerVersions(media), lookup.third?.text("source"))
                }
                // The provider search is limited to movies that have a year and no server id. Each
                // batch of results is merged and re-ranked as it arrives.
                if (media.mediaId == null && releases.none { eligible(it) } &&
                    media.kind == "movie" && media.year != null
                ) {
                    providers.search(media.original ?: media.query, publicSources) { _, found ->
                        releases = rankedVersions(media, (releases + found).distinctBy { it.id }, null)
                    }
                }
                val playable = releases.filter { eligible(it) }
                if (playable.isNotEmpty()) {
                    val shouldDiscover = lookup.first.status in setOf("queued", "running")
                    val shouldSearch = !searchedRutracker && canSearchRutracker()
                    // Discovery continues in the background while the lookup is still queued or
                    // running, or while the extra search has not run yet.
                    if (shouldDiscover || shouldSearch) followVariantDiscovery(media, discoveryId, lookup.third?.text("source"), shouldDiscover, shouldSearch)
                    val play = AutomaticPlay(
                        media = media,
                        fallbacks = ArrayDeque(playable.take(3)),
                        firstPlaybackDeadline = SystemClock.elapsedRealtime() + 30_000,
                        discoveryId = discoveryId
                    )
                    automaticPlay = play
                    advanceAutomatic(play)
                } else if (releases.isNotEmpty()) {
                    openVariantPicker(media, "Нет версий с выбранными языком и качеством. Выберите видеодорожку вручную.")
                } else {
                    episodeMessage(
                        when {
                            lookup.first.status in setOf("running", "queued") ->
                                "Проверяем файлы раздач. Повторите чуть позже."
                            lookup.first.status == "sources_unavailable" ->
                                "Источники временно недоступны. Попробуйте ещё раз."
                            media.kind == "episode" -> "Для этой серии пока нет подтверждённых версий."
                            else -> "Версии не найдены."
                        }
                    )
                }
            } catch (error: ApiFailure) {
                // A 401 clears the account only when accounts reports no connection. Any other API
                // failure shows the generic message.
                if (error.status == 401 && !accounts.connected) {
                    clearAccount()
                } else {
                    episodeMessage("Не удалось подобрать видеодорожку.")
                }
            } catch (error: IOException) {
                episodeMessage("Не удалось подобрать видеодорожку.")
            } finally {
                // A cancelled job leaves busy alone, because the newer job that replaced it now
                // owns that flag.
                if (isActive) busy = false
            }
        }
    }

}
