/*
 * Turns progress-service JSON responses into typed values. It throws IOException when a response
 * is not a JSON object, a session id is missing or blank, or a revision is absent or negative.
 */
package org.lanladex.app

import java.io.IOException
import org.json.JSONObject

/**
 * JSON numbers may arrive as Int or Long, so 5 becomes 5L, while a Double, a string or -1 is
 * rejected.
 */
@Throws(IOException::class)
internal fun readRevision(value: Any?): Long = when (value) {
  is Long -> value
  is Int -> value.toLong()
  else -> throw IOException("Missing progress revision")
}.also { if (it < 0) throw IOException("Invalid progress revision") }

internal fun progressReceipt(response: Any): ProgressReceipt {
  val body = response as? JSONObject ?: throw IOException("Invalid progress response")
  return ProgressReceipt.parse(body.opt("revision"), body.opt("watched"))
}

@Throws(IOException::class)
internal fun progressSession(response: Any): ProgressSession {
  val body = response as? JSONObject ?: throw IOException("Invalid playback session")
  val id = (body.opt("session_id") as? String)?.takeIf { it.isNotBlank() }
    ?: throw IOException("Missing playback session")
  return ProgressSession(id, readRevision(body.opt("revision")))
}
