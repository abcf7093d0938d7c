package org.lanladex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PlayedRangesTest {
    @Test
    fun forwardStepsMergeAndSeeksAreSkipped() {
        val played = PlayedRanges()
        played.sample(0, 0, 1f, true)
        played.sample(1000, 1000, 1f, true) // 0..1000
        played.sample(2250, 2000, 1f, true) // 1250 in 1000 ms is the most allowed: 0..2250
        played.sample(3501, 3000, 2f, true) // 1251 is a seek
        played.sample(5501, 4000, 2f, true) // the last sample's speed 2 allows 2250: 3501..5501
        played.sample(9000, 5000, 1f, true, discontinuity = true)
        played.sample(9100, 5100, 1f, false) // the step up to a pause counts: 9000..9100
        played.sample(9500, 5500, 1f, true) // nothing to step from after a pause
        played.sample(6000, 6000, 1f, true) // backwards
        played.sample(6500, 6500, 1f, true) // 6000..6500 goes between the spans
        played.sample(5400, 7000, 1f, true) // backwards
        played.sample(6100, 8000, 1f, true) // 5400..6100 joins 3501..5501 and 6000..6500
        assertEquals(
            PlaybackCoverage("t", listOf(0L to 2250L, 3501L to 6500L, 9000L to 9050L)),
            played.coverage("t", 9050, null),
        )
        // spans are clipped to the duration, and those starting at or past it go
        assertEquals(PlaybackCoverage("t", listOf(0L to 2250L, 3501L to 6500L), "end"), played.coverage("t", 9000, "end"))
        assertNull(PlayedRanges().coverage("t", 100, null))
        assertEquals(PlaybackCoverage("t", emptyList(), "end"), PlayedRanges().coverage("t", 100, "end"))
    }

    @Test
    fun onlyTheLongest128SpansAreKept() {
        val played = PlayedRanges()
        for (index in 0 until 130) {
            val start = index * 10_000L
            played.sample(start, start, 1f, true, discontinuity = true)
            played.sample(start + 100 + index, start + 100 + index, 1f, true)
        }
        val ranges = played.coverage("t", Long.MAX_VALUE, null)!!.ranges
        assertEquals(128, ranges.size)
        assertEquals(1_290_000L to 1_290_229L, ranges.first())
        assertEquals(20_000L to 20_102L, ranges.last())
    }
}
