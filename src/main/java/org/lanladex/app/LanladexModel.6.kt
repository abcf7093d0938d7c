/*
 * Keeps search, catalog and rating state for a screen in a view model, backed by LRU caches that
 * must be assigned before any method runs. Editing the query cancels earlier work and shows
 * remembered items at once. After a half-second pause it fetches fresh suggestions, unless the
 * remembered ones are under two minutes old. Rating lookups check the cache first, then share one
 * lazy request per item, gated by a semaphore, and write the result back to the cache.
 */
package org.lanladex.app

import android.app.Application
import android.os.SystemClock.elapsedRealtime
import android.util.LruCache
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject
import java.io.IOException

class LanladexModel(application: Application) : AndroidViewModel(application) {
    internal lateinit var accounts: Accounts
    private lateinit var shelves: LruCache<CatalogShelfKey, CachedShelf>

    private var categoryList: List<CatalogCategory>? = null
    private var searchJob: Job? = null
    private var suggestionJob: Job? = null
    private lateinit var queryMemory: LruCache<String, CachedSearch>
    private lateinit var ratingMemory: LruCache<String, CachedRatings>
    /**
     * In-flight rating requests keyed by item, so concurrent callers for one item await a single
     * request.
     */
    private val pendingRatings = mutableMapOf<String, Deferred<Map<String, Double?>>>()
    private lateinit var ratingRequests: Semaphore
    fun editQuery(value: String, refresh: Boolean) {
        // Unchanged text is ignored unless refresh is set, and text over 160 characters is dropped
        // without touching any state.
        if (!refresh && value == query || value.length > 160) return
        query = value
        searchJob?.cancel()
        suggestionJob?.cancel()
        searching = false
        suggesting = false
        searchMessage = ""
        // A refresh keeps the current release results, while a new query clears them.
        if (!refresh) searchReleases = emptyList()
        val text = value.trim()
        val remembered = queryMemory.get(text)
        catalog = remembered?.items.orEmpty()
        // Trimmed text shorter than two characters shows only remembered items and never reaches
        // the network.
        if (text.length < 2) return
        if (remembered != null &&
            elapsedRealtime() - remembered.checkedAt < SUGGESTION_TTL
        ) {
            if (catalog.isEmpty()) searchMessage = CATALOG_EMPTY
            return
        }
        suggesting = true
        suggestionJob =
            viewModelScope.launch {
                delay(500)
                try {
                    val items = catalogSearch(text)
                    // Items are kept only if this job is still active and the trimmed query still
                    // matches, so a slow reply cannot overwrite a newer query's items.
                    if (isActive && query.trim() == text) {
                        catalog = items
                        if (items.isEmpty()) searchMessage = CATALOG_EMPTY
                    }
                } catch (_: IOException) {
                    // On an IOException, items already shown stay, and the message appears only
                    // when nothing is shown.
                    if (catalog.isEmpty()) {
                        searchMessage = CATALOG_UNAVAILABLE
                    }
                } finally {
                    // A cancelled job leaves the flag to the job that replaced it.
                    if (isActive) suggesting = false
                }
            }
    }
    suspend fun catalogCategories(): List<CatalogCategory> {
        categoryList?.let { return it }
        val categories =
            accounts.public_("/v1/catalog/categories").array().map {
                CatalogCategory.parse(it)
            }
        // An empty list is not cached, so the next call asks again.
        if (categories.isNotEmpty()) categoryList = categories
        return categories
    }
    @Suppress("ReturnCount")
    fun cachedRatings(item: String): Map<String, Double?>? {
        val remembered = ratingMemory.get(item)?.takeIf { it.freshAt(elapsedRealtime()) }
        if (remembered != null) {
            return remembered.values
        }
        return null
    }
    @Suppress("TooGenericExceptionCaught")
    suspend fun liveRatings(item: String): Map<String, Double?> {
        cachedRatings(item)?.let { return it }
        val request =
            pendingRatings[item] ?: viewModelScope.async(start = CoroutineStart.LAZY) {
                try {
                    ratingRequests.withPermit {
                        try {
                            val response = accounts.call("/v1/catalog/ratings/$item") as? JSONObject
                            parseRatings(response?.optJSONObject("ratings"))
                        } catch (_: IOException) {
                            // A failed call yields an empty map, which is cached like a real
                            // answer.
                            emptyMap()
                        }
                    }.also { values ->
                        if (isActive) {
                            ratingMemory.put(
                                item,
                                CachedRatings(values, elapsedRealtime()),
                            )
                        }
                    }
                } finally {
                    // Only drop the entry if it still belongs to this request.
                    if (pendingRatings[item] == coroutineContext[Job]) {
                        pendingRatings.remove(item)
                    }
                }
            }.also { pendingRatings[item] = it }
        return request.await()
    }

    // Returns the cached shelf for the key, if there is one.
    fun cachedShelf(key: CatalogShelfKey): CachedShelf? = shelves.get(key)

    private companion object {
        const val SUGGESTION_TTL = 120_000L
        const val CATALOG_EMPTY = "В каталоге ничего не найдено. Можно искать по источникам."
        const val CATALOG_UNAVAILABLE = "Каталог временно недоступен. Можно искать по источникам."
    }

}
