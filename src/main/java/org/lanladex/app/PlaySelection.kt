/*
 * Bundles the media, release, hash and video file chosen for playback.
 */
package org.lanladex.app

data class PlaySelection(
    val media: Media,
    val release: Release,
    val hash: String,
    val file: VideoFile,
)
