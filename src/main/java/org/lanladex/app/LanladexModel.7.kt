/*
 * Loads catalog shelves and search results through `accounts` and caches each result in an LRU
 * cache, stamped with `SystemClock.elapsedRealtime()`. `loadShelf` pages through `browseShelf`,
 * which encodes the filters into a query string. On a 404, `browseShelf` falls back to the popular
 * list and filters it locally. `accounts` and both caches are lateinit, so they must be assigned
 * before any load runs.
 */
package org.lanladex.app

import android.app.Application
import android.os.SystemClock
import android.util.LruCache
import androidx.lifecycle.AndroidViewModel
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class LanladexModel(application: Application) : AndroidViewModel(application) {
    internal lateinit var accounts: Accounts
    private lateinit var shelves: LruCache<CatalogShelfKey, CachedShelf>
    private lateinit var searchResults: LruCache<String, CachedSearch>

    suspend fun loadShelf(key: CatalogShelfKey, offset: Int): CatalogPage {
        val shelf = shelves[key]
        val fetched = browseShelf(key.kind, key.category, key.genre, key.newest, offset)
        // Offset 0 replaces the cached items, while any other offset appends the fetched page to
        // the cached items.
        val pages = if (offset == 0) fetched.items.toMutableList() else (shelf?.page?.items.orEmpty() + fetched.items).toMutableList()
        // Example: if 40 items were cached and offset is 0, the target is 40; for any nonzero
        // offset the target is 0 and no extra pages are fetched.
        var next = fetched.nextOffset; val target = if (offset == 0) shelf?.page?.items?.size ?: 0 else 0
        // On a refresh from the start, keep paging until as many items as were cached before are loaded
        // again; stop as soon as the cursor no longer moves forward.
        while (next != null && pages.size < target) {
            val current: Int = next
            val advanced = browseShelf(key.kind, key.category, key.genre, key.newest, current)
            pages += advanced.items
            // A cursor that fails to move forward becomes null, which ends the loop and marks the
            // shelf as having no further pages.
            next = advanced.nextOffset?.takeIf { it > current }
        }
        // Items with the same identity keep only their first occurrence.
        val page = CatalogPage(pages.distinctBy { it.identity }, next)
        shelves.put(key, CachedShelf(page, SystemClock.elapsedRealtime()))
        return page
    }

    suspend fun browseShelf(kind: String?, category: String?, genre: String?, newest: Boolean, offset: Int): CatalogPage {
        // Null filters are dropped and offset is always sent, so kind "film", newest true and
        // offset 20 give "kind=film&sort=newest&offset=20".
        val query = listOf("kind" to kind, "category" to category, "genre" to genre, "sort" to if (newest) "newest" else null, "offset" to "$offset")
            .mapNotNull { (key, value) -> value?.let { "$key=${URLEncoder.encode(it, Charsets.UTF_8.name())}" } }
            .joinToString("&")
        try {
            val payload = accounts.call("/v1/catalog/browse?$query") as JSONObject
            return withContext(Dispatchers.Default) { browseShelfPage(payload) }
        }
        catch (problem: ApiFailure) { if (problem.status != 404) throw problem }
        // On 404, fall back to the popular list and filter it locally; it has no further pages.
        val popularSearch = category ?: genre
        // Category takes precedence over genre, and kind goes to the server only when neither is
        // given.
        val explicitKind = if (popularSearch == null && kind != null) "?kind=$kind" else ""
        val popularSet = popularSearch?.let { "?category=${URLEncoder.encode(it, Charsets.UTF_8.name())}" } ?: explicitKind
        val popularExample = array(accounts.call("/v1/catalog/popular$popularSet"))
            .map { Media.parse(it) }
            .filter { (kind == null || it.kind == kind) && it.inCategory(category ?: "all") && it.inCategory(genre ?: "all") }
        return CatalogPage(if (newest) popularExample.sortedByDescending { it.year } else popularExample, null)
    }

    internal suspend fun catalogSearch(text: String): List<Media> {
        val payload = accounts.public_("/v1/catalog/search?q=${URLEncoder.encode(text, Charsets.UTF_8.name())}")
        val mediaItems = array(payload).map { Media.parse(it) }.distinctBy { it.identity }
        // Results are cached under the raw, unencoded search text.
        searchResults.put(text, CachedSearch(mediaItems, SystemClock.elapsedRealtime()))
        return mediaItems
    }

}
