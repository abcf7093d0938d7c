/*
 * Compares releases by the wrapped comparator first, breaking ties by peers descending with null
 * peers as -1.
 */
package org.lanladex.app

private class ReleasePeersDescending(private val comparator: Comparator<Release>) : Comparator<Release> {
    override fun compare(a: Release, b: Release): Int {
        var result = comparator.compare(a, b)
        if (result == 0) result = compareValues(b.peers ?: -1, a.peers ?: -1)
        return result
    }
}
