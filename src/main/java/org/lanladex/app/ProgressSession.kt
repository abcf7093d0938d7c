package org.lanladex.app

/** Playback session id together with the progress revision it was opened at. */
data class ProgressSession(
  val id: String,
  val revision: Long,
)
