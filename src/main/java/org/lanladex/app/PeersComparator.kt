/*
 * Breaks the wrapped comparator's ties by peers. Swapping a and b reverses the order, so zero
 * peers beat unknown.
 */
package org.lanladex.app

// Descending by peer count; unknown counts sort last.
internal class PeersComparator(private val comparator: Comparator<Release>) : Comparator<Release> {
    override fun compare(a: Release, b: Release): Int =
        comparator.compare(a, b).takeIf { it != 0 } ?: compareValues(b.peers ?: -1, a.peers ?: -1)
}
