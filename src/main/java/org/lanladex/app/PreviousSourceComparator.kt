/*
 * Keeps the wrapped comparator's order and breaks only its ties, putting the lower sourceRank of
 * each release's sourceKey against previousSource first.
 */
package org.lanladex.app

internal class PreviousSourceComparator(
    private val comparator: Comparator<Release>,
    private val previousSource: String
) : Comparator<Release> {
    override fun compare(a: Release, b: Release): Int =
        comparator.compare(a, b).takeIf { it != 0 } ?: compareValues(
            sourceRank(a.sourceKey(), previousSource),
            sourceRank(b.sourceKey(), previousSource)
        )
}
