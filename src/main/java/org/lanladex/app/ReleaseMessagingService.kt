/*
 * Handles push messages: a token refresh reinitialises update notifications, and a release_changed
 * message with a numeric version_code can trigger an update check.
 */
package org.lanladex.app

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class ReleaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        UpdateNotifications.initialize(this)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        if (message.data["event"] != "release_changed") return
        // A missing or non-numeric version_code drops the message before anything is logged.
        val releaseCode = message.data["version_code"]?.toLongOrNull() ?: return
        Log.i("LanladexUpdates", "release_signal version_code=$releaseCode")
        // Only check when the announced release is newer than this build.
        if (releaseCode > BuildConfig.VERSION_CODE.toLong()) UpdateNotifications.requestCheck(this)
    }
}
