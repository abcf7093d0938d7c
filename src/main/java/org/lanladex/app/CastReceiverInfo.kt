package org.lanladex.app

/** A cast receiver's name and kind. */
data class CastReceiverInfo(
    val name: String?,
    val kind: String?,
)
