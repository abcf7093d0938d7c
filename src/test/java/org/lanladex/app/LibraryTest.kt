/*
 * Drives the library screens of the real activity under Robolectric against fresh stub servers,
 * checking both what the screen shows and what the stub stored. Each test signs in first, then
 * seeds the library either through the app model (favourites) or straight into the stub's
 * per-profile state (a playlist). Drag tests press, hold and move a card in fixed steps with a
 * frame between each, then read the stub's lists to see whether a new order was saved. Rule order
 * matters: servers come up first, the earlier application is forgotten next, and only then does
 * the compose rule start the activity.
 */
package org.lanladex.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.lanladex.stubs.AppHost
import org.lanladex.stubs.Catalog
import org.lanladex.stubs.StubLibrary
import org.lanladex.stubs.StubServers
import org.lanladex.stubs.Stubs
import org.lanladex.stubs.library
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The library: favorites and playlists as listed, reordered by dragging and pruned. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class LibraryTest {
    /**
     * Outermost rule, so the stub servers are fresh before the application is reset and the
     * activity launches.
     */
    @get:Rule(order = 0)
    val servers = StubServers(fresh = true)

    @get:Rule(order = 1)
    val factory = object : ExternalResource() {
        override fun before() = AppHost.forgetEarlierApplication()
    }

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun texts() = AppHost.texts(rule.activity)

    private fun until(done: () -> Boolean) = AppHost.waitUntil(rule, done = done)

    /**
     * On timeout the message names only the wanted texts still missing, beside everything shown.
     */
    private fun waitFor(vararg wanted: String) =
        AppHost.waitUntil(rule, seen = { "${wanted.filterNot { it in texts() }} not in ${texts()}" }) { texts().containsAll(wanted.toList()) }

    private fun model() = AppHost.model(rule.activity)

    /**
     * Throws if the catalogue has no title with this id, so the ids below must be in the stub's
     * catalogue.
     */
    private fun title(id: String) = Stubs.catalog.titles.first { it.getString("id") == id }

    private val city = "tmdb:movie:910006"
    private val wind = "tmdb:movie:910001"

    private fun signIn() {
        // The form only takes input once the session check at start is over and the sign-in button
        // is shown.
        until { !model().authBusy && "Войти" in texts() }
        AppHost.signIn(rule)
    }

    private fun favorite(id: String) {
        // The toggle runs on the UI thread; waiting for librarySaving to clear lets the stub hold
        // the change before the next step.
        rule.runOnUiThread { model().toggleFavorite(Media.parse(Catalog.media(title(id)))) }
        until { !model().librarySaving }
    }

    /** A playlist of the two films, put straight into the stand-in's state. */
    private fun playlist(): StubLibrary.Playlist =
        StubLibrary.Playlist("evening", "Вечер", 0, listOf(Catalog.media(title(city)), Catalog.media(title(wind))))
            .also { Stubs.media.library(model().profile!!).playlists += it }

    /** Long-presses the card titled [from] and drags it over the card titled [to] (and, with [back], back again). */
    private fun drag(from: String, to: String, back: Boolean = false) {
        // The screen's own reload lands first: landing mid-drag, it would give the entries anew.
        runCatching { AppHost.waitUntil(rule, 1_000) { false } }
        // Centres in root coordinates; delta is the whole move from the dragged card to the
        // target.
        val start = rule.onNodeWithText(from).fetchSemanticsNode().boundsInRoot.center
        val end = rule.onNodeWithText(to).fetchSemanticsNode().boundsInRoot.center
        val delta = end - start
        val node = rule.onNodeWithText(from)
        // Each step gets a frame, so the grid lays out the working order before the next move.
        node.performTouchInput { down(center); moveBy(Offset.Zero, viewConfiguration.longPressTimeoutMillis + 200) }
        rule.waitForIdle()
        // A quarter then three quarters of delta add up to the full move onto the target.
        node.performTouchInput { moveBy(Offset(delta.x / 4, delta.y / 4)) }
        rule.waitForIdle()
        node.performTouchInput { moveBy(Offset(delta.x * 3 / 4, delta.y * 3 / 4)) }
        rule.waitForIdle()
        if (back) {
            // Moving by minus delta returns the finger to where the drag began.
            node.performTouchInput { moveBy(-delta) }
            rule.waitForIdle()
        }
        node.performTouchInput { up() }
        rule.waitForIdle()
    }

    @Test
    fun favoriteAddedAppearsInLibrary() {
        signIn()
        favorite(city)
        rule.onNodeWithText("Библиотека").performClick()
        waitFor("Избранное · 1", "Город огней")
    }

    @Test
    fun draggingAFavoritePersistsTheOrder() {
        signIn()
        favorite(city)
        favorite(wind)
        rule.onNodeWithText("Библиотека").performClick()
        waitFor("Избранное · 2")
        rule.onNodeWithText("Избранное · 2").performClick()
        waitFor("Город огней", "Северный ветер")
        drag("Город огней", "Северный ветер")
        val bookmarks = Stubs.media.library(model().profile!!).bookmarks
        // Saving is asynchronous, so this waits for the stub's first bookmark to become the
        // dragged-over film.
        until { bookmarks.firstOrNull()?.optString("id") == wind }
        assertEquals(listOf(wind, city), bookmarks.map { it.optString("id") })

        // Read back after a reload, in the new order.
        rule.runOnUiThread { model().back() }
        waitFor("Избранное · 2")
        rule.runOnUiThread { model().go(Screen.FAVORITES) }
        // True only when both titles are shown with Северный ветер first: if Город огней is
        // missing, indexOf gives -1 and the range is empty. The count label must be gone, so the
        // favourites list is open.
        val reordered = { texts().let { it.indexOf("Северный ветер") in 0 until it.indexOf("Город огней") && "Избранное · 2" !in it } }
        try {
            until(reordered)
        } catch (timeout: androidx.compose.ui.test.ComposeTimeoutException) {
            // Re-thrown with the shown texts, so a failure says what was on screen.
            throw AssertionError(texts().toString(), timeout)
        }
    }

    @Test
    fun playlistEntryIsRemoved() {
        signIn()
        val list = playlist()
        rule.onNodeWithText("Библиотека").performClick()
        waitFor("Вечер · 2")
        rule.onNodeWithText("Вечер · 2").performClick()
        waitFor("Вечер", "Город огней", "Северный ветер")
        // The first remove button belongs to the first entry, Город огней.
        rule.onAllNodesWithText("Убрать").onFirst().performClick()
        until { "Город огней" !in texts() }
        assertEquals(listOf(wind), list.items.map { it.optString("id") })
        waitFor("Северный ветер")
    }

    @Test
    fun dragEndingWhereItBeganChangesNothing() {
        signIn()
        val list = playlist()
        rule.onNodeWithText("Библиотека").performClick()
        waitFor("Вечер · 2")
        rule.onNodeWithText("Вечер · 2").performClick()
        waitFor("Город огней", "Северный ветер")
        drag("Город огней", "Северный ветер", back = true)
        // Reloading from the stub makes the shown order come from the server, not from the drag's
        // local state.
        rule.runOnUiThread { model().refreshPlaylist() }
        until { !model().busy }
        // The playlist was seeded with revision 0, so an unchanged revision means no save reached
        // the stub.
        assertEquals(0L, list.revision)
        assertEquals(listOf(city, wind), list.items.map { it.optString("id") })
        val shown = texts()
        assertTrue(shown.toString(), shown.indexOf("Город огней") < shown.indexOf("Северный ветер"))
    }
}
