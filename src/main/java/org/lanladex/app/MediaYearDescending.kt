/*
 * Orders media by year, newest first.
 */
package org.lanladex.app

class MediaYearDescending : Comparator<Media> {
    /**
     * Swapped arguments reverse the natural ascending order.
     */
    override fun compare(o1: Media, o2: Media) = compareValues(o2.year, o1.year)
}
