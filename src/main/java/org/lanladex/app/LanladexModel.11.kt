/*
 * Chooses and scores playback releases: it builds an optional online Lampac entry, keeps a
 * per-transport startup-time estimate in shared preferences, sorts offered releases through a
 * chain of preferences and checks a release against the height and audio-language limits. Startup
 * readings go through observeStartup into the same key that startupEstimate reads, so both must
 * build that key from the transport in the same way.
 */
package org.lanladex.app

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LanladexModel(application: Application) : AndroidViewModel(application) {
    internal val native = MediaCache(application)
    internal val prefs: SharedPreferences = application.prefs()

    internal suspend fun lampacVersion(media: Media): Release? {
        val kpId = media.mediaId ?: return null
        if ("Lampac" !in publicSources) return null
        if (media.kind !in setOf("movie", "episode")) return null
        // Сетевой сбой Lampac означает лишь отсутствие онлайн-версии.
        val stream = try {
            lampacStream(kpId)
        } catch (e: IOException) {
            null
        } ?: return null
        // Takes the tallest stream height within the cap, or any height when the cap is 0; with a
        // cap of 1080 and heights 720, 1080 and 2160 it gives 1080, and if none fit the release
        // gets a null height.
        val cap = stream.heights.filter { maxVideoHeight == 0 || it <= maxVideoHeight }.maxOrNull()
        return Release(
            id = "lampac:$kpId",
            source = "Онлайн · Lampac",
            container = "",
            audioLanguages = setOf("Lampac"),
            height = cap,
            audioLanguageCodes = stream.languages,
            mediaId = kpId
        )
    }

    // Оценка времени старта по транспорту: начальное значение зависит от
    // транспорта, дальше скользящее среднее (2 · старая + наблюдение) / 3.
    internal fun startupEstimate(release: Release): Int {
        val seed = when (release.transport) {
            "asset" -> 2500
            "hls" -> 5000
            else -> 20_000
        }
        // A stored value replaces the seed, so the seed only applies until the first observation
        // for that transport.
        return prefs.getInt("startupMs.${release.transport}", seed)
    }

    internal fun observeStartup(release: Release, elapsed: Long) {
        // Clamping keeps one outlier from swinging the average; an hls estimate of 5000 and an
        // elapsed 200 ms give (10000 + 500) / 3 = 3500.
        val observed = elapsed.coerceIn(500L, 90_000L).toInt()
        val previous = startupEstimate(release)
        prefs.edit().putInt(
            "startupMs.${release.transport}",
            (previous * 2 + observed) / 3
        ).apply()
    }

    private suspend fun rankedVersions(
        media: Media,
        offered: List<Release>,
        previousSource: String? = null
    ): List<Release> {
        // Only an unwatched history entry with a saved position counts as a resume point; it
        // promotes its release id and allows the cache lookup.
        val resume = historyRows.firstOrNull {
            it.media.matches(media) && !it.watched && it.position > 0
        }
        // Состояние диска проверяется только если среди версий есть торренты.
        val diskIsDead = offered.any { it.isTorrent } &&
            withContext(Dispatchers.IO) { native.diskMode() != TorrentDiskMode.NORMAL }
        // A cached release is looked up only when resuming and only when the disk mode is normal.
        val cached: String? = if (resume != null && !diskIsDead) {
            withContext(Dispatchers.IO) { cachedReleaseId(offered, resume, this@LanladexModel) }
        } else null
        val language = audioLanguage.ifEmpty { "rus" }

        // Without a cap, the smaller screen side serves as the limit, at least 360; a 1920×1080
        // display gives 1080.
        val deviceHeight = maxVideoHeight.takeIf { it > 0 }
            ?: with(getApplication<Application>().resources.displayMetrics) {
                minOf(widthPixels, heightPixels).coerceAtLeast(360)
            }
        // При нехватке места на диске торренты уходят в конец списка.
        return offered.sortedWith(
            compareBy<Release> { diskIsDead && it.isTorrent }
                .thenBy { release -> if (previousSource == null || release.source == previousSource) 0 else 1 }
                .thenBy {
                    if (it.audioLanguageCodes.any { code -> code.equals(language, true) }) 0 else 1
                }
                .thenBy { release -> if (resume != null && release.id == resume.releaseId) 0 else 1 }
                .thenByDescending { it.height ?: 0 }
                .thenByDescending { it.audioLanguageCodes.size }
                .thenBy { release ->
                    val height = release.height
                    // Sorting puts false before true, so torrents on a bad disk go last. This tier
                    // only breaks ties left after height and language count, because the earlier
                    // comparators take precedence.
                    when {
                        cached != null && release.id == cached -> 0
                        height != null && height <= deviceHeight && height == maxVideoHeight -> 1
                        height != null && height <= deviceHeight -> 2
                        height == null -> 3
                        else -> 4
                    }
                }
        )
    }

    /**
     * A release with no known height fails whenever a cap is set, and an empty audio language
     * accepts any release.
     */
    internal fun eligible(release: Release): Boolean =
        (maxVideoHeight == 0 || (release.height != null && release.height <= maxVideoHeight)) &&
            (audioLanguage.isEmpty() || audioLanguage in release.audioLanguages)

}
