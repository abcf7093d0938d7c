/*
 * Turns watch history and popular titles into home-screen shelves. It picks the newest unfinished
 * movie or series, measures how far along it is, and lists popular titles that are not already in
 * progress. It also picks a featured title that has artwork.
 */
package org.lanladex.app

internal fun resumeCandidates(history: List<History>): List<History> {
    // Sorting newest first before distinctBy keeps only the latest entry per resume identity.
    // Entries with a null updatedAt sort as 0 and come last. The finished check runs after
    // deduplication, so a series whose latest entry is watched drops out instead of falling back
    // to an older episode.
    return history
        .sortedByDescending { it.updatedAt ?: 0L }
        .asSequence()
        .filter { item ->
            item.media.mediaId != null && (
                item.media.kind == "movie" ||
                    (item.media.kind == "episode" && item.media.seriesMediaId != null)
                )
        }
        .distinctBy { it.resumeIdentity }
        .filter { item ->
            val duration = item.duration
            !item.watched &&
                item.position > 0 &&
                (duration == null || duration <= 0 || item.position < duration)
        }
        .toList()
}

/**
 * Episodes of one series share seriesMediaId, so a series gets one resume row.
 */
internal val History.resumeIdentity: String
    get() = media.seriesMediaId ?: media.identity

internal val History.resumeFraction: Float?
    get() {
        val total = duration?.takeIf { it > 0 } ?: return null
        // For example, 90_000 of 120_000 gives 0.75.
        return (position.toFloat() / total.toFloat()).coerceIn(0f, 1f)
    }

// Remaining time rounded up to whole minutes.
internal val History.remainingMinutes: Long?
    get() {
        val total = duration?.takeIf { it > position } ?: return null
        // For example, a total of 120_000 at position 59_000 leaves 61_000, and 60_999 / 60_000 +
        // 1 gives 2 minutes. Exactly 60_000 left gives 1.
        return ((total - position - 1) / 60_000 + 1)
    }

internal fun discoveryTitles(
    popular: List<Media>,
    resumes: List<History>,
    newest: Boolean,
): List<Media> {
    val inProgress = resumes.mapTo(mutableSetOf()) { it.resumeIdentity }
    // add returns false for identities already in the set, so this drops both in-progress titles
    // and repeated popular entries, keeping the first.
    val available = popular.filter { inProgress.add(it.identity) }
    // The sort is stable, so titles with equal years keep their popularity order.
    return if (newest) available.sortedByDescending { it.year } else available
}

internal fun homeSelection(titles: List<Media>): HomeSelection {
    // Without a title that has both backdrop and poster, nothing is featured and every title
    // becomes a card.
    val featured = titles.firstOrNull {
        !it.backdrop.isNullOrBlank() && !it.poster.isNullOrBlank()
    } ?: return HomeSelection(null, titles)
    return HomeSelection(
        featured = featured,
        tiles = titles.filterNot { it.identity == featured.identity },
    )
}
