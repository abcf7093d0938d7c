/*
 * Searches each enabled provider in parallel and merges the releases into one list deduplicated by
 * info-hash. One provider uses the rutracker client, three share a catalog path through
 * accounts.call, and unknown names yield nothing. Results are merged in completion order, and the
 * callback gets the whole merged list so far plus how many jobs remain.
 */
package org.lanladex.app

import android.net.Uri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.supervisorScope

class TorrentProviders(
    private val accounts: Accounts,
    private val rutracker: Rutracker
) {
    // Searches all enabled providers concurrently and reports the merged results as each one finishes.
    // Returns the names of the providers whose search failed.
    suspend fun search(
        query: String,
        enabled: Set<String>,
        onResult: suspend (List<Release>, Int) -> Unit
    ): List<String> = supervisorScope {
        // supervisorScope keeps one job's failure from cancelling the rest; each job returns its
        // releases paired with its failed name or null.
        val jobs = enabled.map { provider ->
            async(Dispatchers.IO) {
                try {
                    val releases: List<Release> = when (provider) {
                        "RuTracker.org" -> rutracker.search(query)
                        "Internet Archive", "RuTor", "Emberglow" -> {
                            val path = Uri.Builder()
                                .path("/v1/catalog/releases")
                                .appendQueryParameter("provider", provider)
                                .appendQueryParameter("q", query)
                                .build().toString()
                            accounts.call(path).array().mapNotNull { it.catalogRelease() }
                        }
                        else -> emptyList()
                    }
                    releases to null
                } catch (e: CancellationException) {
                    // Cancellation is rethrown rather than recorded as a provider failure.
                    throw e
                } catch (e: Exception) {
                    emptyList<Release>() to provider
                }
            }
        }.toMutableList()
        val failures = mutableListOf<String>()
        val collected = linkedMapOf<String, Release>()
        val ranking = compareBy<Release> { it.seeds ?: -1 }.thenBy { it.peers ?: -1 }
        while (jobs.isNotEmpty()) {
            // select resumes with whichever job completes first, returning the job so it can be
            // dropped from the pending list.
            val (finished, result) = select<Pair<Deferred<Pair<List<Release>, String?>>, Pair<List<Release>, String?>>> {
                jobs.forEach { job -> job.onAwait { result -> job to result } }
            }
            jobs.remove(finished)
            val (fetched, failedProvider) = result
            failedProvider?.let(failures::add)
            // Releases sharing an info-hash are merged, keeping the best seed and peer counts.
            for (release in fetched) {
                // The key is the lowercased 40-digit hex hash, or the release id when the source
                // has none.
                val hash = Regex("urn:btih:([A-Fa-f0-9]{40})", RegexOption.IGNORE_CASE).find(release.source)
                    ?.groupValues?.get(1)?.lowercase() ?: release.id
                val existing = collected[hash]
                // A first sighting stores the release under the hash as its id; later ones append
                // providers and take seeds and peers from the release ranked higher, null counting
                // as -1.
                collected[hash] = if (existing == null) release.copy(id = hash) else {
                    val best = maxOf(existing, release, comparator = ranking)
                    existing.copy(providers = existing.providers + release.providers, seeds = best.seeds, peers = best.peers)
                }
            }
            // The last call passes 0.
            onResult(collected.values.toList(), jobs.size)
        }
        failures.toList()
    }
}
