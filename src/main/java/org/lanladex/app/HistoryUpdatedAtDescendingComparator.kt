/*
 * Compares History entries by swapping operands before comparing their updatedAt values.
 */
package org.lanladex.app

// Orders history entries newest first; a missing updatedAt counts as 0.
class HistoryUpdatedAtDescendingComparator : Comparator<History> {
    override fun compare(o1: History,
                         o2: History): Int {
        // Swapped reads reverse the order: o1=5, o2=9 gives 9.compareTo(5) > 0, so o1 sorts later.
        val secondUpdated = o2.updatedAt ?: 0L
        val firstUpdated = o1.updatedAt ?: 0L
        return secondUpdated.compareTo(firstUpdated)
    }
}
