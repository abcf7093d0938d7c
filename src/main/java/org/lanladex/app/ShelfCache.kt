/*
 * Weighs shelves in 240-item units, so 500 items cost 3 of 8.
 */
package org.lanladex.app

import android.util.LruCache

internal class ShelfCache : LruCache<CatalogShelfKey, CachedShelf>(8) {
    override fun sizeOf(key: CatalogShelfKey, value: CachedShelf): Int =
        ((value.page.items.size + 239) / 240).coerceIn(1, 8)
}
