/*
 * Holds the state of one automatic playback run: the media, the releases still to try, a deadline
 * and attempt counters.
 */
package org.lanladex.app

import kotlin.collections.ArrayDeque

internal data class AutomaticPlay(
    val media: Media,
    val remaining: ArrayDeque<Release>,
    var deadline: Long,
    val playId: String? = null,
    val manual: Boolean = false,
    var attempts: Int = 0,
    var startupExtensionMs: Long = 120_000L,
    var storageError: String? = null
)
