package org.lanladex.app

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.util.Collections
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.lanladex.stubs.AppHost
import org.lanladex.stubs.Catalog
import org.lanladex.stubs.StubServers
import org.lanladex.stubs.Stubs
import org.lanladex.stubs.library
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The title card (Screen.MEDIA) opened with model.title after signing in: details, seasons, favourite, playlists. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class MediaDetailsTest {
    @get:Rule(order = 0)
    val servers = StubServers(fresh = true)

    @get:Rule(order = 1)
    val factory = object : ExternalResource() {
        override fun before() = AppHost.forgetEarlierApplication()
    }

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun texts() = AppHost.texts(rule.activity)

    private fun until(done: () -> Boolean) = AppHost.waitUntil(rule, seen = { "${model().screen} shows ${texts()}" }, done = done)

    private fun waitFor(vararg shown: String) = until { texts().containsAll(shown.toList()) }

    private fun model() = AppHost.model(rule.activity)

    /** Every request the media API stand-in gets from now on, as "GET https://host/path?query". */
    private fun recordRequests(): MutableList<String> {
        val seen = Collections.synchronizedList(mutableListOf<String>())
        val media = Stubs.media
        Stubs.host("media-api.example") { call -> seen += call.toString(); media.handle(call) }
        return seen
    }

    /** The catalogue's title [id] as the app reads it from the media API. */
    private fun catalogTitle(id: String) = Media.parse(Catalog.media(Stubs.catalog.titles.first { it.getString("id") == id }))

    private fun signInAndOpen(media: Media) {
        // The sign-in form takes input once the start's session check (authBusy) is over.
        until { !model().authBusy && "Войти" in texts() }
        AppHost.signIn(rule)
        rule.runOnUiThread { model().title(media) }
        waitFor(media.titleWithYear)
    }

    @Test
    fun filmCardShowsItsRatingsAndOpensItsTrailer() {
        signInAndOpen(catalogTitle("tmdb:movie:910006"))
        // tmdb 6.4, kp 6.1, imdb 6.3 in the catalogue, each beside its source's icon.
        waitFor("TMDB", "6.4", "Кинопоиск", "6.1", "IMDb", "6.3", "Трейлер")
        assertEquals(Screen.MEDIA, model().screen)

        rule.onNodeWithText("Трейлер").performClick()
        val opened = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://cinema.example/trailers/city-of-lights", opened.dataString)

        // Without an app for the link the card says so instead of failing.
        shadowOf(rule.activity.application).checkActivities(true)
        rule.onNodeWithText("Трейлер").performClick()
        rule.onNodeWithText("На устройстве нет приложения для открытия ссылки.").assertExists()
    }

    @Test
    fun seriesListsItsSeasonsShowsTheChosenSeasonsEpisodesAndContinuesFromTheFirst() {
        signInAndOpen(catalogTitle("tmdb:tv:930001"))
        waitFor("Сезон 1", "Сезон 2", "Эпизоды", "Прибытие", "Полярная ночь", "Сигнал")
        assertEquals(listOf(1, 2), model().seasonNumbers)

        rule.onNodeWithText("Сезон 2").performClick()
        waitFor("Оттепель", "Экспедиция", "Возвращение")
        assertEquals(2, model().activeSeason)
        assertFalse("Прибытие" in texts())
        assertTrue(model().episodes.all { it.season == 2 && it.kind == "episode" })

        // Watching the series continues it: with nothing seen yet, from its first episode.
        val seen = recordRequests()
        rule.onNodeWithText("Смотреть").performClick()
        val first = Stubs.catalog.episodes.first { it.first.getString("id") == "tmdb:tv:930001" }.second.getString("media_id")
        // The play that follows waits on the main looper's clock, which settle moves on.
        val show = model().details!!.mediaId
        assertTrue(seen.toString(), AppHost.settle(20_000) { seen.any { it.endsWith("/series/$show/continue") } && seen.any { first in it } })
    }

    @Test
    fun favouriteToggleSurvivesALibraryReload() {
        val film = catalogTitle("tmdb:movie:910001")
        signInAndOpen(film)
        rule.onNodeWithText("В избранное").performClick()
        waitFor("В избранном")
        val bookmarks = Stubs.media.library(model().profile!!).bookmarks
        assertEquals(listOf(film.mediaId), bookmarks.map { it.optString("media_id") })

        // Read back from the server, on the card reopened.
        rule.runOnUiThread { model().refreshLibrary(); model().title(film) }
        rule.waitForIdle()
        waitFor(film.titleWithYear, "В избранном")

        rule.onNodeWithText("В избранном").performClick()
        waitFor("В избранное")
        assertTrue(bookmarks.isEmpty())
    }

    @Test
    fun playlistCreatedFromTheCardContainsTheTitle() {
        val film = catalogTitle("tmdb:movie:910003")
        signInAndOpen(film)
        rule.onNodeWithText("В плейлист").performClick()
        rule.onNode(hasSetTextAction() and hasText("Название плейлиста")).performTextInput("На выходные")
        rule.onNodeWithContentDescription("Создать плейлист").performClick()
        val playlists = Stubs.media.library(model().profile!!).playlists
        until { playlists.singleOrNull()?.items?.isNotEmpty() == true }
        assertEquals("На выходные", playlists.single().name)
        assertEquals(listOf(film.id), playlists.single().items.map { it.optString("id") })

        // A second title goes into the same playlist from its row in the picker.
        val other = catalogTitle("tmdb:tv:930004")
        rule.runOnUiThread { model().title(other) }
        waitFor(other.titleWithYear, "В плейлист")
        rule.onNodeWithText("В плейлист").performClick()
        rule.onNodeWithText("На выходные").performClick()
        until { playlists.single().items.size == 2 }
        assertEquals(listOf(film.id, other.id), playlists.single().items.map { it.optString("id") })
        assertEquals("", model().note)
    }

    @Test
    fun titleWithoutRatingsShowsNoneAndNoError() {
        // A title the catalogue does not rate (its ratings path answers 404) and has no trailer for.
        val film = Media.parse(JSONObject().put("id", "tmdb:movie:919999").put("title", "Без оценок").put("year", 2020))
        signInAndOpen(film)
        until { model().cachedRatings(film.identity) != null }
        rule.waitForIdle()
        val shown = texts()
        assertTrue(shown.toString(), listOf("TMDB", "Кинопоиск", "IMDb", "Трейлер").none { it in shown })
        assertEquals(emptyMap<String, Double?>(), model().cachedRatings(film.identity))
        assertEquals("", model().note)
    }
}
