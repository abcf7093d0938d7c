/*
 * Breaks ties left by the wrapped comparator by audio rank, lowest first.
 */
package org.lanladex.app

internal class PreferredAudioComparator(
    private val comparator: Comparator<Release>,
    private val preferredAudio: String
) : Comparator<Release> {
    override fun compare(a: Release, b: Release): Int =
        comparator.compare(a, b).takeIf { it != 0 } ?: compareValues(audioRank(a), audioRank(b))

    /**
     * Releases offering preferredAudio rank 0, releases with no listed languages rank 1, and any
     * other known languages rank 2.
     */
    private fun audioRank(item: Release): Int =
        when {
            item.audioLanguages.contains(preferredAudio) -> 0
            item.audioLanguages.isEmpty() -> 1
            else -> 2
        }
}
