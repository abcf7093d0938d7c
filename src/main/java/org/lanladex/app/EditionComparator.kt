/*
 * Breaks the wrapped comparator's ties so that releases whose edition differs from the saved one
 * sort after the rest.
 */
package org.lanladex.app

internal class EditionComparator(
    private val comparator: Comparator<Release>,
    private val saved: History?
) : Comparator<Release> {
    override fun compare(a: Release, b: Release): Int =
        comparator.compare(a, b).takeIf { it != 0 } ?: compareValues(differs(a), differs(b))

    /**
     * A null saved entry or a missing edition id on either side counts as matching, so only two
     * known, different ids give true.
     */
    private fun differs(item: Release): Boolean =
        saved?.editionId != null && item.editionId != null && saved.editionId != item.editionId
}
