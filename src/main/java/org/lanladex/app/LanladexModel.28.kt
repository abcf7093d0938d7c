/*
 * Serializes playlist edits behind one mutex. Adding reads the full playlist, appends the item
 * unless it is already there, writes the list back and reloads the library. Deleting calls the API
 * and then reloads. Both stop if the active profile changes while they run.
 */
package org.lanladex.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

// This excerpt of LanladexModel covers adding a media item to a playlist and deleting a playlist.
// Members used here but declared in other parts of the class:
//   val openedPlaylist: String
//   val screen: Screen
//   fun getProfile(): String?
//   fun getLibrary(): JSONObject
//   fun go(next: Screen)
//   suspend fun readLibrary(id: String): JSONObject
//   suspend fun fullPlaylist(owner: String, summary: JSONObject): JSONObject
//   suspend fun updatePlaylist(id: String, list: JSONObject, entries: JSONArray)
//   fun work(action: suspend () -> Unit): Job
class LanladexModel(
    application: Application,
    internal val accounts: Accounts,
) : AndroidViewModel(application) {
    /**
     * Held across each read-modify-write plus reload, so an add and a delete never interleave.
     */
    private val libraryLock = Mutex()

    suspend fun addToPlaylist(id: String, media: Media) {
        libraryLock.withLock {
            fun findPlaylist(): JSONObject? =
                getLibrary().optJSONArray("playlists").array().firstOrNull { it.text("id") == id }

            val profile = getProfile() ?: throw ApiFailure(401)
            // A conflicting concurrent edit is retried once after reloading the library.
            repeat(2) { attempt ->
                if (getProfile() != profile) throw ApiFailure(401)
                val summary = findPlaylist() ?: throw ApiFailure(404)
                val playlist = fullPlaylist(profile, summary)
                val list = playlist.optJSONArray("items").array()
                // An item already present ends the call without a write, so repeated adds store
                // one entry.
                if (list.any { Media.parse(it).matches(media) }) return
                val entry = JSONObject()
                    .put("id", media.identity)
                    .put("title", media.title)
                try {
                    updatePlaylist(profile, playlist, JSONArray(list + entry))
                    readLibrary(profile)
                    return
                } catch (failure: ApiFailure) {
                    // Only a 409 on attempt 0 is swallowed. For example, 409 then success means
                    // two updates with a reload between them, while a second 409 or any other
                    // status propagates.
                    if (failure.status != 409 || attempt != 0) throw failure
                    readLibrary(profile)
                }
            }
        }
    }

    fun deletePlaylist(itemId: String) = work {
        val profile = getProfile() ?: return@work
        libraryLock.withLock {
            // The profile was read before waiting on the lock, so a switch during the wait skips
            // the delete.
            if (profile == getProfile()) {
                accounts.call("/v1/profiles/$profile/playlists/$itemId", "DELETE")
                readLibrary(profile)
            }
        }
        // The app leaves the playlist screen only when it is still showing the deleted list for
        // the same profile.
        if (
            getProfile() == profile &&
            screen == Screen.PLAYLIST &&
            openedPlaylist == itemId
        ) go(Screen.LIBRARY)
    }
}
