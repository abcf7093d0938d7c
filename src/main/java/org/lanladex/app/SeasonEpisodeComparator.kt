/*
 * Orders media by episode alone, ascending, so the season does not affect order.
 */
package org.lanladex.app

private class SeasonEpisodeComparator : Comparator<Media> {
    override fun compare(a: Media, b: Media): Int = compareValues(a.episode, b.episode)
}
