/*
 * Merges position samples into sorted, disjoint played spans. sample accepts a step only when it
 * looks like natural forward playback, and coverage clips the spans to the duration for reporting.
 */
package org.lanladex.app

import kotlin.math.max
import kotlin.math.min

/** Builds bounded playback coverage from observed continuous media movement. */
class PlayedRanges {
    private data class Sample(val position: Long, val time: Long, val speed: Float)
    private val ranges = mutableListOf<Pair<Long, Long>>()
    private var previous: Sample? = null

    fun sample(position: Long, time: Long, speed: Float, playing: Boolean, discontinuity: Boolean = false) {
        val last = previous
        previous = if (playing && position >= 0) Sample(position, time, speed) else null
        if (last == null || discontinuity || position <= last.position) return
        // Jumps beyond elapsed time times speed plus 250 count as seeks: 1000 elapsed at speed 1.0
        // allows at most 1250.
        if (position - last.position > (time - last.time) * last.speed + 250) return
        val insertion = ranges.indexOfFirst { it.second >= last.position }.takeIf { it >= 0 } ?: ranges.size
        var range = last.position to position
        // Starting at the first span that ends at or after the step's start, every span that
        // begins before the step's end is absorbed.
        while (insertion < ranges.size && ranges[insertion].first <= range.second) {
            val removed = ranges.removeAt(insertion)
            range = min(range.first, removed.first) to max(range.second, removed.second)
        }
        ranges.add(insertion, range)
    }

    fun coverage(timeline: String, duration: Long, completion: String?): PlaybackCoverage? {
        val bounded = ranges.mapNotNull { (start, end) ->
            minOf(end, duration).takeIf { it > start }?.let { start to it }
        }
        if (bounded.isEmpty() && completion == null) return null
        // Beyond 128 spans, only the 128 longest are kept, and they lose position order.
        val ranges = bounded.takeIf { it.size > 128 }
            ?.sortedByDescending { it.second - it.first }?.take(128) ?: bounded
        return PlaybackCoverage(timeline, ranges, completion)
    }
}
