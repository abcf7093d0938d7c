/*
 * Sorts releases by seeds, highest first, with unknown seeds counted as -1.
 */
package org.lanladex.app

internal class ReleaseSeedsDescending : Comparator<Release> {
    override fun compare(a: Release, b: Release): Int = compareValues(b.seeds ?: -1, a.seeds ?: -1)
}
