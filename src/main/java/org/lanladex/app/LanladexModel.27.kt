/*
 * Edits the current profile's remote library, adding or removing a favorite bookmark and creating
 * playlists. A mutex serializes every library change, and each change rechecks or captures the
 * profile, so an edit never lands on a profile switched to meanwhile.
 */
package org.lanladex.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

class LanladexModel(application: Application) : AndroidViewModel(application) {
    internal val accounts = Accounts { key -> sealed(key) }
    private val libraryLock = Mutex()

    fun toggleFavorite(media: Media) {
        // A tap during a save in progress is dropped, not queued.
        if (media.localOnly || librarySaving) return
        val id = profile ?: return
        librarySaving = true
        work {
            try {
                libraryLock.withLock {
                    // The profile may have changed while waiting for the lock.
                    if (id != profile) return@withLock
                    val entry = favoriteEntry(media)
                    if (entry != null) {
                        accounts.call("/v1/profiles/$id/bookmarks/${entry.getString("id")}", "DELETE")
                    } else {
                        accounts.call("/v1/profiles/$id/bookmarks/${media.identity}", "PUT",
                            JSONObject().put("title", media.title).put("folders", JSONArray()))
                    }
                    readLibrary(id)
                }
            } finally {
                // Cleared in finally, so a failed request does not block later toggles.
                librarySaving = false
            }
        }
    }

    suspend fun createPlaylist(name: String): String = libraryLock.withLock {
        val id = profile ?: throw ApiFailure(401)
        // Ids from before the POST, so recovery can tell a new playlist from an old one.
        val known = library.optJSONArray("playlists").array().mapNotNull { it.text("id") }.toSet()
        val path = "/v1/profiles/$id/playlists"
        val playlist = try {
            accounts.call(path, "POST", JSONObject().put("name", name)) as JSONObject
        } catch (e: IOException) {
            // Client errors are rethrown: 409 is rethrown, while 503 or a plain IOException goes
            // to the lookup.
            if (e is ApiFailure && e.status < 500) throw e
            // The request may still have gone through: look for exactly one new playlist with this name.
            readLibrary(id).optJSONArray("playlists").array().singleOrNull {
                it.text("id") !in known && it.text("name") == name
            } ?: throw e
        }
        val playlistId = playlist.getString("id")
        // The cache is patched only if the profile is unchanged and the playlist is not already
        // listed.
        if (id == profile && library.optJSONArray("playlists").array().none { it.text("id") == playlistId }) {
            // The toString round trip copies the library, so the old object is replaced rather
            // than mutated.
            val updated = JSONObject(library.toString())
            updated.put("playlists", (updated.optJSONArray("playlists") ?: JSONArray()).put(playlist))
            library = updated
        }
        playlistId
    }

}
