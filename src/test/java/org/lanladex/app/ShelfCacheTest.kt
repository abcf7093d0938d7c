/*
 * Checks how the shelf cache weighs catalog shelves. Each put adds the shelf's item count rounded
 * up to 240-item units, and an empty shelf still costs one unit. An oversized shelf pushes the
 * older entries out but stays cached itself.
 */
package org.lanladex.app

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShelfCacheTest {
    private fun key(genre: String) = CatalogShelfKey("movie", null, genre, false)
    private fun shelf(items: Int) = CachedShelf(CatalogPage(List(items) { Media("m:$it", "M") }, null), 0)

    @Test
    fun shelvesWeighIn240ItemUnits() {
        val cache = ShelfCache()
        cache.put(key("a"), shelf(500))
        assertEquals(3, cache.size())
        cache.put(key("b"), shelf(0))
        assertEquals(4, cache.size())
        // 241 items are one more than a unit, so this shelf costs 2 and the total goes from 4 to
        // 6.
        cache.put(key("c"), shelf(241))
        assertEquals(6, cache.size())
        // a huge shelf costs the whole cache and evicts the rest, but stays
        cache.put(key("d"), shelf(5000))
        assertEquals(8, cache.size())
        assertNull(cache.get(key("a")))
        assertNotNull(cache.get(key("d")))
    }
}
