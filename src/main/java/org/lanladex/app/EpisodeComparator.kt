/*
 * Orders media by episode; a null media item throws NullPointerException.
 */
package org.lanladex.app

import kotlin.comparisons.compareValues

class EpisodeComparator : Comparator<Media?> {
    override fun compare(o1: Media?, o2: Media?): Int = compareValues(o1!!.episode, o2!!.episode)
}
