/*
 * Breaks the wrapped comparator's ties by seeds. Swapping a and b reverses the order, so zero
 * seeds beat unknown.
 */
package org.lanladex.app

// Descending by seed count; unknown counts sort last.
internal class SeedsComparator(private val comparator: Comparator<Release>) : Comparator<Release> {
    override fun compare(a: Release, b: Release): Int =
        comparator.compare(a, b).takeIf { it != 0 } ?: compareValues(b.seeds ?: -1, a.seeds ?: -1)
}
