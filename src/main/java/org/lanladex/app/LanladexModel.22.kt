/*
 * Holds per-account app state and runs its background work: merging local and server watch
 * history, connecting or disconnecting a RuTracker account, and clearing the temporary cache.
 * Blocking calls run on Dispatchers.IO inside viewModelScope coroutines or work blocks. Results
 * are written back only if the profile or account captured at the start is still current, so a
 * reply for an earlier account is dropped. Cache cleaning shares the engine mutex with other
 * engine work.
 */
package org.lanladex.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class LanladexModel(application: Application) : AndroidViewModel(application) {
    val accounts = Accounts(application)


    /** The item currently open in player/details. */
    private var active: PlaySelection? = null


    private val engine = Mutex() // serialises engine work such as cache cleaning
    /**
     * Each refresh takes the next number, and only the latest refresh may publish rows, so an
     * older refresh that finishes late cannot overwrite a newer one.
     */
    private var historyRequest = 0
    /**
     * Both jobs are cancelled on disconnect before the session is cleared.
     */
    private var searchJob: Job? = null
    private var detailsJob: Job? = null

    fun refreshHistory(): Job = viewModelScope.launch {
        // Returns at once when there is no profile or no login.
        val owner = profile?.takeIf { loggedIn } ?: return@launch
        val request = ++historyRequest
        val local = withContext(Dispatchers.IO) { fetchHistoryRows(owner) }
        // Stops if the profile changed or a newer refresh began while local rows loaded.
        if (owner != scope() || request != historyRequest) return@launch
        if (historyRows.isEmpty()) historyRows = local
        // Any failure in the server call or parsing falls back to the local rows.
        val remote = runCatching {
            array(accounts.call("/v1/profiles/$owner/history")).map { item ->
                val media = Media.parse(item)
                val localHistory = local.firstOrNull { it.media.matches(media) }
                // Start from the local row's media, take the server's identity and artwork
                // where present, and let remote watch-state always win.
                val localMedia = localHistory?.media
                val mergedMedia = if (localMedia != null) localMedia.copy(
                    poster = media.poster ?: localMedia.poster,
                    posterCredit = if (media.poster != null) media.posterCredit else localMedia.posterCredit,
                    posterCreditUrl = if (media.poster != null) media.posterCreditUrl else localMedia.posterCreditUrl,
                    backdrop = media.backdrop ?: localMedia.backdrop,
                    genres = media.genres.ifEmpty { localMedia.genres },
                    kind = if (media.mediaId != null) media.kind else localMedia.kind,
                    mediaId = media.mediaId ?: localMedia.mediaId,
                    seriesMediaId = media.seriesMediaId ?: localMedia.seriesMediaId,
                    seriesTitle = media.seriesTitle ?: localMedia.seriesTitle,
                    seriesOriginal = media.seriesOriginal ?: localMedia.seriesOriginal,
                    season = media.season ?: localMedia.season,
                    episode = media.episode ?: localMedia.episode,
                ) else media
                // Example: a pending local row at revision 5 against server revision 5 keeps its
                // own position and watched state. At server revision 6 the server row wins with
                // pending false, keeping only the local release and file.
                if (localHistory?.pending == true && localHistory.revision == item.number("revision")) {
                    localHistory.copy(media = mergedMedia)
                } else History(
                    mergedMedia,
                    item.getLong("position_ms"),
                    item.number("duration_ms"),
                    item.getBoolean("watched"),
                    localHistory?.release,
                    localHistory?.file,
                    item.number("revision"),
                    false,
                    editionId = item.text("edition_id"),
                    updatedAtMs = item.number("updated_at_ms"),
                )
            }.let { merged ->
                merged + local.filter { localHistory -> merged.none { it.media.matches(localHistory.media) } }
            }.sortedByDescending { it.updatedAtMs }
        }.getOrDefault(local)
        // Checked again because the server call may finish after a profile switch or a newer
        // refresh.
        if (owner == scope() && request == historyRequest) historyRows = remote
    }

    fun connectRutracker(name: String, password: String) = work {
        // Nothing happens without a signed-in account.
        val startedScope = accounts.accountId ?: return@work
        try {
            withContext(Dispatchers.IO) { connectRutrackerAccount(name, password) }
            if (accounts.accountId == startedScope) note = "RuTracker.org подключён на этом устройстве."
        } finally {
            // Availability is refreshed even when connecting throws, but only for the account that
            // started.
            if (accounts.accountId == startedScope) updateRutrackerAvailability()
        }
    }

    fun disconnectRutracker() = work {
        // Playback of a private-source release is closed before its session goes away.
        if (active?.release?.privateSource == true) closePlayback()
        searchJob?.cancel()
        detailsJob?.cancel()
        withContext(Dispatchers.IO) { clearRutrackerSession() }
        // Drops every private-source release from both lists.
        releases = releases.filter { !it.privateSource }
        searchReleases = searchReleases.filter { !it.privateSource }
        searching = false
        updateRutrackerAvailability()
        busy = false
        note = "RuTracker.org отключён."
    }

    fun cleanCache(all: Boolean) = work {
        // Hold the engine so cleaning never overlaps other engine work.
        cacheBytes = engine.withLock {
            // The cleaner's return value becomes the new cache size.
            withContext(Dispatchers.IO) { clearTemporaryCache(all, getApplication()) }
        }
        // The note appears only for a full clean.
        if (all) note = "Временный кеш очищен."
    }

}
