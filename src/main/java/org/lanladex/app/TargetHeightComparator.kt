/*
 * Breaks the wrapped comparator's ties by ascending score: a height penalty plus the model's
 * startup estimate.
 */
package org.lanladex.app

internal class TargetHeightComparator(
    private val comparator: Comparator<Release>,
    private val target: Int,
    private val cached: String?,
    private val model: LanladexModel
) : Comparator<Release> {
    override fun compare(a: Release, b: Release): Int =
        comparator.compare(a, b).takeIf { it != 0 } ?: compareValues(score(a), score(b))

    // The cached release counts only half of its startup estimate.
    private fun score(item: Release): Int =
        heightPenalty(item.height) + (model.startupEstimate(item) / if (item.id == cached) 2 else 1)

    // Heaviest penalty below min(target, 720), then unknown height, then below target.
    private fun heightPenalty(height: Int?): Int =
        if (height == null) 2500 else when {
            // With target 1080, 480p costs 12000, 720p costs 2000 and 1080p costs 0; an unknown
            // height at 2500 ranks just below 720p. With target 480, only the 12000 tier can
            // apply.
            height < minOf(target, 720) -> 12000
            height < target -> 2000
            else -> 0
        }
}
