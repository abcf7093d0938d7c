/*
 * One entry of the TV history list built by tvHistoryItems: the history row, the card it opens
 * (an episode's parent series), and the day heading, weekday caption and time labels. date and
 * caption are set only on the first entry of each day.
 */
package org.lanladex.app

internal data class TvHistoryItem(
    val row: History,
    val card: Media,
    val date: String?,
    val caption: String?,
    val time: String?,
)
