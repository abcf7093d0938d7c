/*
 * Runs the current profile's library changes (reordering and removing favorites) and library
 * reloads through work. Each operation captures the profile, takes libraryLock, and skips itself
 * if the profile has changed by then. After a change, the library is reloaded while the lock is
 * still held, so reloads follow mutations in order.
 */
package org.lanladex.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class LanladexModel(application: Application) : AndroidViewModel(application) {
    private val prefs: SharedPreferences = application.getSharedPreferences("lanladex", Context.MODE_PRIVATE)

    private val accounts = Accounts(application)

    // Serializes library mutations together with the library reload that follows them.
    private val libraryLock = Mutex()

    fun orderFavorites(entries: List<JSONObject>) = work {
        val profile = getProfile() ?: return@work
        libraryLock.withLock {
            if (getProfile() != profile) return@withLock
            // The order sent is each entry's bookmarkKey, in list order.
            val order = JSONArray(entries.map(::bookmarkKey))
            try {
                val body = JSONObject().put("items", order)
                accounts.call("/v1/profiles/$profile/bookmark-order", "PUT", body)
            } catch (failure: ApiFailure) {
                // A missing endpoint is tolerated only when the library does not advertise
                // bookmark-order support; the order is then kept in local preferences.
                if (failure.status != 404 || getLibrary().optBoolean("bookmark_order_supported")) throw failure
                // The order is saved under a key that includes the profile, so each profile keeps
                // its own order; the library is then reloaded as after a successful PUT.
                prefs.edit().putString("bookmarkOrder.$profile", order.toString()).apply()
            }
            readLibrary(profile)
        }
    }

    fun removeFavorite(entry: JSONObject) = work {
        val profile = getProfile() ?: return@work
        libraryLock.withLock {
            if (getProfile() != profile) return@withLock
            // If this call throws, the reload below is skipped.
            accounts.call("/v1/profiles/$profile/bookmarks/${entry.getString("id")}", "DELETE")
            readLibrary(profile)
        }
    }

    fun refreshLibrary() {
        // The profile is read before work is launched, so it is the one current when this is
        // called.
        val profile = getProfile() ?: return
        work {
            libraryLock.withLock {
                if (profile == getProfile()) readLibrary(profile)
            }
        }
    }

    // A summary that already carries its items is returned as is; otherwise the full playlist is fetched.
    private suspend fun fullPlaylist(owner: String, data: JSONObject): JSONObject =
        if (data.has("items")) data else accounts.call("/v1/profiles/$owner/playlists/${data.getString("id")}") as JSONObject

}
