/*
 * Keeps a profile's library of playlists and bookmarks up to date, loading data through the shared
 * Accounts client. refreshPlaylist replaces a preview-only playlist with its completed form while
 * holding libraryLock. It drops the result if the profile, the opened playlist or the screen
 * changed meanwhile. playlistMembership answers locally when every playlist has items. Otherwise
 * it asks the membership endpoint and falls back to the full library on a 404.
 */
package org.lanladex.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class LanladexModel(application: Application) : AndroidViewModel(application) {
    private val api = Api()
    internal val accounts = Accounts(api)

    /**
     * Serializes library rewrites so that two refreshes cannot each replace library starting from
     * a stale copy.
     */
    private val libraryLock = Mutex()

    fun openPlaylist(id: String) {
        openedPlaylist = id
        go(Screen.PLAYLIST)
    }

    fun refreshPlaylist() {
        // Profile and playlist are captured before the work starts, so the checks inside can
        // detect that the user navigated away.
        val viewedProfile = profile ?: return
        val viewedPlaylist = openedPlaylist ?: return
        work {
            libraryLock.withLock {
                if (viewedProfile != profile || viewedPlaylist != openedPlaylist || screen != Screen.PLAYLIST) {
                    return@work
                }

                val current = array(library.optJSONArray("playlists"))
                val preview = current
                    .firstOrNull { text(it, "id") == viewedPlaylist }
                    ?.takeIf { it.has("preview") }
                // A playlist that is absent, or already complete because it has no preview key,
                // triggers a full library reload instead.
                if (preview == null) {
                    readLibrary(viewedProfile)
                    return@work
                }

                val completed = accounts.call("/v1/profiles/$viewedProfile/playlists/$viewedPlaylist") as JSONObject
                // The user may have moved on while the playlist was loading.
                if (viewedProfile != profile || viewedPlaylist != openedPlaylist || screen != Screen.PLAYLIST) {
                    return@work
                }

                // Builds a new object holding every top-level key, so library is swapped as a
                // whole rather than edited in place.
                val updated = JSONObject(library, library.keys().asSequence().toList().toTypedArray())
                // Identity comparison replaces exactly the preview entry and leaves the other
                // playlists untouched.
                updated.put("playlists", JSONArray(current.map { if (it === preview) completed else it }))
                library = updated
            }
        }
    }

    suspend fun playlistMembership(media: Media): Set<String> {
        val signedProfile = profile ?: throw ApiFailure(401)
        val playlists = array(library.optJSONArray("playlists"))
        // An empty playlist list also passes all(), so an empty library yields an empty set
        // without any network call.
        if (playlists.all { it.has("items") }) {
            return matchingPlaylists(media, playlists)
        }

        try {
            val membership = accounts.call(
                "/v1/profiles/$signedProfile/playlist-membership/${media.identity}",
            ) as JSONArray
            return (0 until membership.length()).map { membership.getString(it) }.toSet()
        } catch (error: ApiFailure) {
            // Only a 404 falls through to the full-library path; every other failure reaches the
            // caller.
            if (error.status != 404) {
                throw error
            }
        }

        // Without the membership endpoint, match against the full library instead.
        val fullLibrary = accounts.call("/v1/profiles/$signedProfile/library") as JSONObject
        return matchingPlaylists(media, array(fullLibrary.getJSONArray("playlists")))
    }

    private fun matchingPlaylists(media: Media, playlists: List<JSONObject>): Set<String> {
        return playlists
            .filter { playlist ->
                array(playlist.optJSONArray("items")).any { item -> Media.parse(item).matches(media) }
            }
            .map { it.getString("id") }
            .toSet()
    }

    fun favoriteEntry(media: Media): JSONObject? {
        val bookmarks = array(library.optJSONArray("bookmarks"))
        // Returns the first bookmark matching the media, or null when none matches.
        return bookmarks.firstOrNull { item -> Media.parse(item).matches(media) }
    }

}
