/*
 * Validates untyped revision and watched values into a receipt, then copies them onto a History
 * row, clearing pending.
 */
package org.lanladex.app

import java.io.IOException
import org.json.JSONObject

internal data class ProgressReceipt(
    val revision: Long,
    val watched: Boolean,
) {
    fun applyTo(row: History): History =
        row.copy(watched = watched, revision = revision, pending = false)

    companion object {
        @Throws(IOException::class)
        fun parse(revision: Any?, watched: Any?): ProgressReceipt {
            // A non-Boolean watched, including null, fails with IOException before the revision is
            // read.
            if (watched !is Boolean) {
                throw IOException("Missing progress status")
            }
            return ProgressReceipt(readRevision(revision), watched)
        }
    }
}

/*
 * Turns progress-service JSON responses into typed values. It throws IOException when a response
 * is not a JSON object, a session id is missing or blank, or a revision is absent or negative.
 */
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

internal fun Any.progressReceipt(): ProgressReceipt {
  val body = this as? JSONObject ?: throw IOException("Invalid progress response")
  return ProgressReceipt.parse(body.opt("revision"), body.opt("watched"))
}

@Throws(IOException::class)
internal fun Any.progressSession(): ProgressSession {
  val body = this as? JSONObject ?: throw IOException("Invalid playback session")
  val id = (body.opt("session_id") as? String)?.takeIf { it.isNotBlank() }
    ?: throw IOException("Missing playback session")
  return ProgressSession(id, readRevision(body.opt("revision")))
}
