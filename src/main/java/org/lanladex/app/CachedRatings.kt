/*
 * Caches a map of ratings with the time they were checked, to decide whether they are still fresh.
 */
package org.lanladex.app

// Ratings stay fresh for 5 minutes; an empty result only for 45 seconds.
data class CachedRatings(val values: Map<String, Double?>, val checkedAt: Long) {
    /**
     * For example, an empty map checked at 0 is stale at 45 000.
     */
    fun freshAt(now: Long): Boolean =
        now - checkedAt < if (values.isEmpty()) 45_000L else 300_000L
}
