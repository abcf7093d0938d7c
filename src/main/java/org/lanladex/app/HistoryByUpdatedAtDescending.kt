/*
 * Orders history newest first, treating a null updatedAt as 0.
 */
package org.lanladex.app

internal class HistoryByUpdatedAtDescending : Comparator<History> {
    override fun compare(a: History, b: History): Int = compareValues(b.updatedAt ?: 0L, a.updatedAt ?: 0L)
}
