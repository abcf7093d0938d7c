/*
 * Holds cloud playback-session and progress calls for history items, each sent through one
 * Accounts instance against a caller-supplied root URL.
 */
package org.lanladex.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.io.IOException
import org.json.JSONObject

class LanladexModel(application: Application) : AndroidViewModel(application) {
    private val accounts = Accounts(this, application.applicationContext)

    /**
     * Posts the item's identity, title and optional ticket, sending expected revision 0 when the
     * item has none, then parses the reply as a ProgressSession.
     */
    @Throws(IOException::class)
    private suspend fun startCloudSession(root: String, item: History, ticket: String? = null): ProgressSession =
        accounts.call(
            "$root/playback-sessions",
            "POST",
            JSONObject()
                .put("item_id", item.media.identity)
                .put("title", item.media.title)
                .put("expected_revision", item.revision ?: 0L)
                .put("claim_id", ticket)
        ).progressSession()

    /**
     * PUTs to a per-item progress path and reads a ProgressReceipt back.
     */
    private suspend fun saveProgress(root: String, item: History, id: String, seq: Long): ProgressReceipt =
        accounts.call("$root/progress/${item.media.identity}", "PUT", body(item, id, seq)).progressReceipt()

}
