/*
 * Caches one catalog page, which counts as fresh for two minutes after it was checked.
 */
package org.lanladex.app

import android.os.SystemClock

// checkedAt is taken from elapsedRealtime, so wall-clock changes don't affect freshness
data class CachedShelf(val page: CatalogPage, val checkedAt: Long) {
    val fresh: Boolean get() = SystemClock.elapsedRealtime() - checkedAt < 2 * 60_000L
}
