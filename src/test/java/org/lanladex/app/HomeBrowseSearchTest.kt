package org.lanladex.app

import androidx.activity.compose.setContent
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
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
import org.lanladex.stubs.StubServers
import org.lanladex.stubs.Stubs
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Home, the browse grids with their filters, and search, each from the sidebar after signing in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class HomeBrowseSearchTest {
    @get:Rule(order = 0)
    val servers = StubServers(fresh = true)

    @get:Rule(order = 1)
    val factory = object : ExternalResource() {
        override fun before() = AppHost.forgetEarlierApplication()
    }

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    private var recorded: List<String> = emptyList()

    /** Every request the media API stand-in gets from now on, as "GET https://host/path?query". */
    private fun recordRequests(): MutableList<String> {
        val seen = Collections.synchronizedList(mutableListOf<String>())
        val media = Stubs.media
        Stubs.host("media-api.example") { call -> seen += call.toString(); media.handle(call) }
        recorded = seen
        return seen
    }

    private fun texts() = AppHost.texts(rule.activity)

    /**
     * Signs in once the sign-in screen is up (the app shows only its loading mark before) and waits
     * for HOME's popular films, since the session's start goes to HOME once more when it is done.
     */
    private fun signIn() {
        until { "Войти" in texts() }
        AppHost.signIn(rule)
        waitFor("Популярные фильмы")
    }

    /**
     * Waits until [done] holds; a timeout names what the screen shows instead. The first idle lets
     * a press just made recompose the screen before the wait polls it.
     */
    private fun until(done: () -> Boolean) {
        rule.waitForIdle()
        AppHost.waitUntil(rule, seen = { "${model().screen} shows ${texts()} after the requests $recorded" }, done = done)
    }

    private fun waitFor(vararg shown: String) = until { texts().containsAll(shown.toList()) }

    /**
     * After a press that loads a shelf from its start: waits until the request naming [part] has
     * gone out, then draws no frame for a moment while its answer comes back. The rule's effect
     * dispatcher resumes the load on the IO thread, where Browse scrolls its grid back to the start;
     * a frame drawn on the main thread meanwhile would measure at the same time
     * ("performMeasureAndLayout called during measure layout"). Such a frame fails before it
     * measures anything, so the wait goes on once and the next frames draw the screen.
     */
    private fun quietWhileLoading(part: String) {
        try {
            until { recorded.any { part in it } }
        } catch (overlap: IllegalArgumentException) {
            if ("during measure layout" !in overlap.message.orEmpty()) throw overlap
            until { recorded.any { part in it } }
        }
        Thread.sleep(300)
    }

    private fun model() = AppHost.model(rule.activity)

    @Test
    fun homeShowsTheResumeRowAndPopularFilmsAndSeriesWithTheFeaturedTitle() {
        val requests = recordRequests()
        // Another device saved half an hour of "Лунная станция" (126 minutes) for the first profile.
        Stubs.media.streams.saved["ff67bfc1-5439-59a8-b172-3e5fef49228d/741ff609-c1a3-5828-b896-7e73683290da"] = JSONObject()
            .put("position_ms", 30 * 60_000L).put("duration_ms", 126 * 60_000L).put("watched", false)
            .put("revision", 1).put("updated_at_ms", System.currentTimeMillis())
        signIn()
        // The first popular film with artwork is featured; the others and the series are cards.
        waitFor("Продолжить просмотр", "96 мин до конца", "Город огней", "Подробнее", "Популярные фильмы", "Северный ветер")
        assertEquals(1, texts().count { it == "Подробнее" })
        // A title in the resume row (its poster and its name) is not among the popular cards.
        assertEquals(2, texts().count { it == "Лунная станция" })
        val grid = rule.onAllNodes(hasScrollToIndexAction()).onFirst()
        grid.performScrollToNode(hasText("Станция «Полярная»"))
        waitFor("Популярные сериалы", "Станция «Полярная»")
        assertTrue(requests.any { it.endsWith("/v1/catalog/popular?kind=tv") })
        grid.performScrollToNode(hasText("Подробнее"))
        rule.onNodeWithText("Подробнее").performClick()
        until { model().screen == Screen.MEDIA }
        assertEquals("Город огней", model().details?.title)
    }

    @Test
    fun aBrowseScreenPagesAndItsGenreAndSortNarrowIt() {
        val requests = recordRequests()
        signIn()
        rule.onAllNodesWithText("Фильмы").onFirst().performClick()
        quietWhileLoading("/v1/catalog/browse?kind=movie&offset=0")
        // The stand-in pages six titles: the last two films come with the second page.
        until { requests.any { it.endsWith("/v1/catalog/browse?kind=movie&offset=6") } }
        waitFor("Драма", "Город огней", "Последний трамвай", "Маленький лис", "Тихая гавань")
        assertTrue(requests.toString(), requests.any { it.endsWith("/v1/catalog/browse?kind=movie&offset=0") })
        assertTrue(requests.toString(), requests.any { it.endsWith("/v1/catalog/browse?kind=movie&offset=6") })
        assertTrue(texts().none { it == "Станция «Полярная»" })

        rule.onNodeWithText("Драма").performClick()
        quietWhileLoading("&genre=")
        until { "Город огней" !in texts() && "Часовщик" in texts() }
        assertEquals(listOf("Северный ветер", "Часовщик", "Тихая гавань"), texts().filter { it in FILMS }.distinct())

        // The sheet drops the genre again and sorts the films newest first.
        rule.onNodeWithText("Фильтры").performClick()
        rule.onNodeWithText("Все жанры").performClick()
        rule.onNodeWithText("Сначала новые").performClick()
        rule.onNodeWithText("Применить").performClick()
        quietWhileLoading("/v1/catalog/browse?kind=movie&sort=newest&offset=0")
        until { texts().filter { it in FILMS }.distinct().size == FILMS.size }
        assertTrue(requests.toString(), requests.any { it.endsWith("/v1/catalog/browse?kind=movie&sort=newest&offset=0") })
        assertEquals(
            listOf("Город огней", "Лунная станция", "Небесные киты", "Северный ветер", "Часовщик", "Последний трамвай", "Тихая гавань", "Маленький лис"),
            texts().filter { it in FILMS }.distinct(),
        )
    }

    @Test
    fun searchSuggestsTheTitleAndTheFullSearchFindsItsReleases() {
        signIn()
        rule.onAllNodesWithText("Поиск").onFirst().performClick()
        rule.onNode(hasSetTextAction() and hasText("Название")).performTextInput("часовщ")
        // The suggestion is a card with the title's kind and year.
        waitFor("Часовщик", "Фильм · 2019")
        assertTrue(texts().none { "The Clockmaker" in it })

        rule.onNodeWithText("Искать раздачи").performClick()
        // Each source's releases come in as it answers.
        val releases = listOf("Часовщик / The Clockmaker (2019) 720p WEB-DL", "Часовщик / The Clockmaker (2019) 2160p WEB-DL")
        until { releases.all { release -> texts().any { release in it } } }
        waitFor("Раздачи")
        assertEquals("", model().searchMessage)
    }

    @Test
    fun anEmptyQueryShowsNothingAndAsksNothing() {
        signIn()
        rule.onAllNodesWithText("Поиск").onFirst().performClick()
        val requests = recordRequests()
        val field = rule.onNode(hasSetTextAction() and hasText("Название"))
        field.performTextInput("   ")
        rule.onNodeWithText("Искать раздачи").performClick()
        // One letter is too short for suggestions.
        field.performTextReplacement(" ч ")
        // Well past the half-second pause of the suggestions.
        AppHost.settle(1_500)
        rule.waitForIdle()
        assertEquals(emptyList<String>(), requests.filter { "/v1/catalog/" in it || "/v1/sources" in it })
        assertEquals("", model().searchMessage)
        assertTrue(model().catalog.isEmpty() && model().searchReleases.isEmpty())
        assertFalse("Раздачи" in texts())
    }

    @Test
    fun theFilterPanelsChipsShowTheirGenreAndAPickClosesThePanel() {
        val genres = listOf(CatalogCategory("drama", "Драма", "genre"), CatalogCategory("comedy", "Комедия", "genre"))
        val genre = mutableStateOf<Any?>(null)
        val open = mutableStateOf(true)
        // The app's own start has settled before its screen is swapped for the chips.
        until { "Войти" in texts() }
        rule.runOnUiThread {
            rule.activity.setContent {
                LazyRow {
                    val category = BrowseFilterCategoryChips(genres.take(1), genre, open)
                    val byGenre = BrowseFilterGenreChips(genres.drop(1), genre, open)
                    items(1) { category(this, it) }
                    items(1) { byGenre(this, it) }
                }
            }
        }
        rule.onNodeWithText("Драма").assertIsDisplayed()
        rule.onNodeWithText("Комедия").performClick()
        assertEquals("comedy", genre.value)
        assertFalse(open.value)
    }

    private companion object {
        val FILMS = setOf(
            "Город огней", "Северный ветер", "Лунная станция", "Небесные киты", "Часовщик",
            "Последний трамвай", "Маленький лис", "Тихая гавань",
        )
    }
}
