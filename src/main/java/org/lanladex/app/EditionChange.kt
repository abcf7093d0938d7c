package org.lanladex.app

/** One edition change: the [pick] with its optional [request] and the
 * [position]. */
internal data class EditionChange(
    val pick: PlaySelection,
    val request: Long?,
    val position: Long,
)
