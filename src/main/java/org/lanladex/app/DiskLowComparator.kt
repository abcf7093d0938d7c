/*
 * Wraps no other comparator, so it can sit innermost in a chain; with diskLow false every pair
 * ties.
 */
package org.lanladex.app

// When disk space is low, torrent releases sort after the others.
internal class DiskLowComparator(private val diskLow: Boolean) : Comparator<Release> {
    override fun compare(a: Release, b: Release): Int = compareValues(
        diskLow && a.isTorrent,
        diskLow && b.isTorrent
    )
}
