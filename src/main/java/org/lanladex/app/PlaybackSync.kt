/*
 * Holds mutable sync state for one playback, with a fresh random claim id for each instance.
 */
package org.lanladex.app

import java.util.UUID

internal class PlaybackSync(revision: Long?) {
    val played = PlayedRanges()
    val claimId = UUID.randomUUID().toString()
    var session: String? = null
    var sequence = 0L
    var revision: Long? = revision
    var conflicted = false
}
