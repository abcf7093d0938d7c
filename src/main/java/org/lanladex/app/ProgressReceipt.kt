/*
 * Validates untyped revision and watched values into a receipt, then copies them onto a History
 * row, clearing pending and error.
 */
package org.lanladex.app

import java.io.IOException

internal data class ProgressReceipt(
    val revision: Long,
    val watched: Boolean,
) {
    fun applyTo(row: History): History =
        row.copy(watched = watched, revision = revision, pending = false, error = null)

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
