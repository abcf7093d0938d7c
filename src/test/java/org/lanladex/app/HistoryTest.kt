package org.lanladex.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.media3.common.Player
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.lanladex.stubs.AppHost
import org.lanladex.stubs.Catalog
import org.lanladex.stubs.Playback
import org.lanladex.stubs.StubServers
import org.lanladex.stubs.Stubs
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Watching and history from what was played (local rows merged with the server's), the cloud
 * progress of a playback (sessions with revisions, a conflict on a stale one), linking a history
 * row of a bare release to a catalogue card, and play reports queued while the server is away.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class HistoryTest {
    @get:Rule(order = 0)
    val servers = StubServers(fresh = true)

    @get:Rule(order = 1)
    val device = Playback.Device()

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    private val profile = "ff67bfc1-5439-59a8-b172-3e5fef49228d"

    private fun texts() = AppHost.texts(rule.activity)

    private fun model() = AppHost.model(rule.activity)

    private fun catalogTitle(id: String) = Media.parse(Catalog.media(Stubs.catalog.titles.first { it.getString("id") == id }))

    private fun saved(identity: String): JSONObject? = Stubs.media.streams.saved["$profile/$identity"]

    private fun waitFor(what: String, timeoutMs: Long = 30_000, done: () -> Boolean) = AppHost.waitUntil(rule, timeoutMs, {
        val m = model()
        "no $what: screen=${m.screen} state=${m.player.playbackState} firstFrame=${m.firstFrame} " +
                "note='${m.note}' error='${m.playerError}' saved=${Stubs.media.streams.saved} rows=${m.historyRows} texts=${texts()}"
    }, done)

    private fun signIn() {
        rule.waitUntil(20_000) { "Логин" in texts() }
        AppHost.signIn(rule)
    }

    /** Opens the title's card and plays it with Смотреть until its first frame. */
    private fun play(media: Media) {
        rule.runOnUiThread { model().title(media) }
        waitFor("card") { "Смотреть" in texts() }
        rule.onNodeWithText("Смотреть").performClick()
        awaitFirstFrame()
    }

    private fun awaitFirstFrame() {
        waitFor("player screen") { model().screen == Screen.PLAYER }
        Playback.surface(model().player)
        waitFor("playing") { model().screen == Screen.PLAYER && model().player.playbackState == Player.STATE_READY && model().firstFrame }
    }

    /** Lets the player play past [ms] and pauses it there; the pause saves a checkpoint. */
    private fun playUntil(ms: Long): Long {
        waitFor("position $ms") { model().player.currentPosition >= ms }
        rule.runOnUiThread { model().player.pause() }
        // The playback thread reports where it stopped a moment after the pause.
        AppHost.settle(300)
        var paused = 0L
        rule.runOnUiThread { paused = model().player.currentPosition }
        return paused
    }

    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    private fun sidebar(name: String) {
        waitFor("sidebar") { name in texts() }
        rule.onAllNodesWithText(name).onFirst().performClick()
    }

    /** The local store's row of [media], once its save to the cloud is done. */
    private fun synced(media: Media): History? =
        model().history.get(profile, media)?.takeIf { !it.pending && it.revision == saved(media.identity)?.optLong("revision") }

    @Test
    fun playingSavesTheProgressToTheCloudAndHistoryGroupsRowsByDay() {
        // Another device watched two films on one earlier day: one half-way, one to the end.
        val day = Calendar.getInstance().apply { set(2024, Calendar.MARCH, 5, 12, 0, 0) }.timeInMillis
        val (tram, harbor) = listOf("kp:movie:920004", "kp:movie:920008").map(::catalogTitle)
        Stubs.media.streams.saved["$profile/${tram.identity}"] = JSONObject().put("revision", 4).put("position_ms", 1_800_000)
            .put("duration_ms", 5_400_000).put("watched", false).put("updated_at_ms", day)
        Stubs.media.streams.saved["$profile/${harbor.identity}"] = JSONObject().put("revision", 7).put("position_ms", 6_000_000)
            .put("duration_ms", 6_000_000).put("watched", true).put("updated_at_ms", day - 7_200_000)
        val film = catalogTitle("tmdb:movie:910001")
        signIn()
        play(film)
        val paused = playUntil(1_100)
        back()
        // The checkpoints went to the cloud: the local row is no longer pending and holds the server's revision.
        // The last save is the close's (its coverage completed as close_movie).
        waitFor("synced progress") { synced(film) != null && saved(film.identity)?.optJSONObject("coverage")?.optString("completion") == "close_movie" }
        val server = saved(film.identity)!!
        // The pause's checkpoint holds where the player stopped.
        assertTrue(server.toString(), server.getLong("position_ms") in 1_000..paused)
        assertTrue(server.toString(), server.getLong("revision") >= 2)

        sidebar("Смотрю")
        // The film just played stopped in its last two minutes (the clip lasts two seconds), so
        // Смотрю leaves it out as it does the one watched to the end.
        waitFor("watching") { model().screen == Screen.WATCHING && listOf("Последний трамвай", "30:00 / 1:30:00").all { it in texts() } }
        assertFalse("Северный ветер" in texts())
        assertFalse("Тихая гавань" in texts())
        // The row shown holds what the server holds, once the last save's receipt is in.
        waitFor("watching row at the server's revision") {
            model().historyRows.firstOrNull { it.media.matches(film) }
                ?.let { row -> saved(film.identity)!!.let { row.revision == it.getLong("revision") && row.position == it.getLong("position_ms") } } == true
        }

        sidebar("История")
        waitFor("history") { "Тихая гавань" in texts() && "Просмотрено" in texts() }
        val ru = Locale.forLanguageTag("ru")
        val today = SimpleDateFormat("d MMMM", ru).format(System.currentTimeMillis())
        // A heading for today over the film just played, one for March 5 over the other two.
        assertEquals(
            listOf(today, "Северный ветер", "5 марта", SimpleDateFormat("EEEE · yyyy", ru).format(day), "Последний трамвай", "Тихая гавань"),
            texts().filter { it in setOf(today, "5 марта", "Северный ветер", "Последний трамвай", "Тихая гавань") || it.endsWith(" · 2024") }.distinct(),
        )
    }

    @Test
    fun watchingAndHistoryShowEpisodesAsEpisodesOfTheirSeries() {
        // Another device left two started episodes of «Острова», a watched episode (not the finale)
        // of «Кухня на колёсах», a finished film and a started one.
        val day = Calendar.getInstance().apply { set(2024, Calendar.MARCH, 5, 12, 0, 0) }.timeInMillis
        fun left(id: String, positionMs: Long, durationMs: Long, at: Long) {
            Stubs.media.streams.saved["$profile/${Media.parse(Stubs.catalog.media(id)!!).identity}"] = JSONObject().put("revision", 3)
                .put("position_ms", positionMs).put("duration_ms", durationMs).put("watched", positionMs == durationMs).put("updated_at_ms", at)
        }
        left("tmdb:episode:930004:1:1", 600_000, 2_520_000, day)
        left("tmdb:episode:930004:1:2", 1_200_000, 2_520_000, day + 60_000)
        left("tmdb:episode:930002:1:2", 2_520_000, 2_520_000, day - 60_000)
        left("kp:movie:920008", 6_000_000, 6_000_000, day - 120_000)
        left("kp:movie:920004", 1_800_000, 5_400_000, day - 180_000)
        signIn()
        sidebar("Смотрю")
        waitFor("watching") {
            model().screen == Screen.WATCHING && listOf("Острова", "Кухня на колёсах", "Последний трамвай", "30:00 / 1:30:00").all { it in texts() }
        }
        assertEquals(1, texts().count { it == "Острова" })
        assertTrue(texts().toString(), texts().any { it.startsWith("Сезон 1 · Серия 2") } && "20:00 / 42:00" in texts())
        assertFalse("Тихая гавань" in texts())
        assertFalse("Привязать к карточке" in texts())

        sidebar("История")
        // История too shows a series once, as its newest episode.
        waitFor("history") { model().screen == Screen.HISTORY && "Тихая гавань" in texts() }
        assertEquals(1, texts().count { it == "Острова" })
        assertTrue(texts().toString(), texts().any { it.startsWith("Сезон 1 · Серия 2") } && "Кухня на колёсах" in texts())
        assertFalse("Привязать к карточке" in texts())
    }

    @Test
    fun aStaleRevisionIsAConflictAndTheNewerPositionStays() {
        val film = catalogTitle("tmdb:movie:910001")
        signIn()
        play(film)
        waitFor("first checkpoint") { synced(film) != null }
        // Meanwhile another device saves 40 minutes at the next revision.
        val other = saved(film.identity)!!.getLong("revision") + 1
        Stubs.media.streams.saved["$profile/${film.identity}"] = JSONObject().put("revision", other).put("position_ms", 2_400_000)
            .put("duration_ms", 6_000_000).put("watched", false).put("updated_at_ms", System.currentTimeMillis())
        // This device's next save is refused; the history reloads with the other device's position.
        playUntil(800)
        waitFor("reloaded history") { model().historyRows.any { it.media.matches(film) && it.revision == other } }
        back()
        sidebar("Смотрю")
        waitFor("watching") { "40:00 / 1:40:00" in texts() }
        val server = saved(film.identity)!!
        assertEquals(other, server.getLong("revision"))
        assertEquals(2_400_000L, server.getLong("position_ms"))
    }

    @Test
    fun linkingTheRowOfABareReleaseMakesItACatalogRow() {
        val release = "Часовщик / The Clockmaker (2019) 720p WEB-DL"
        val film = catalogTitle("tmdb:movie:910002")
        signIn()
        sidebar("Поиск")
        rule.onNode(hasSetTextAction() and hasText("Название")).performTextInput("часовщ")
        rule.onNodeWithText("Искать раздачи").performClick()
        waitFor("releases") { texts().any { release in it } }
        // Played from the release list, the title has no card: its history row is the release's.
        rule.onNode(hasText(release, substring = true)).performClick()
        awaitFirstFrame()
        val paused = playUntil(600)
        back()
        // The close's save (its coverage completed as close_movie) is the last; the link names its revision.
        waitFor("release row") {
            model().history.list(profile).any { row ->
                row.media.title == release && !row.pending && saved(row.media.identity)
                    ?.let { row.revision == it.optLong("revision") && it.optJSONObject("coverage")?.optString("completion") == "close_movie" } == true
            }
        }
        sidebar("История")
        // The row clicked is the screen's, once its reload has brought the server's revision.
        waitFor("unlinked row") {
            release in texts() && "Привязать к карточке" in texts() &&
                model().historyRows.any { it.media.title == release && it.revision == saved(it.media.identity)?.optLong("revision") }
        }
        rule.onNodeWithText("Привязать к карточке").performClick()
        waitFor("linking search") { "Выберите карточку для «$release»" in texts() }
        rule.onNode(hasSetTextAction() and hasText("Название")).performTextInput("часовщ")
        waitFor("card") { "Часовщик" in texts() }
        rule.onNodeWithText("Часовщик").performClick()
        waitFor("linked") { model().linkingHistory == null && saved(film.identity) != null }
        // The server moved the release's position to the card; the history shows the card's row.
        assertTrue(saved(film.identity)!!.getLong("position_ms") in 500..paused)
        assertTrue(Stubs.media.streams.saved.keys.none { it.startsWith("$profile/release:") })
        sidebar("История")
        // The reload that follows the link brings the card's row in place of the release's.
        waitFor("catalog row") {
            model().historyRows.any { it.media.identity == film.identity } && "Часовщик" in texts() && release !in texts()
        }
        assertFalse("Привязать к карточке" in texts())
        val row = model().historyRows.single { it.media.identity == film.identity }
        assertEquals(saved(film.identity)!!.getLong("position_ms"), row.position)
        assertNull(model().history.list(profile).firstOrNull { it.media.title == release })
    }

    @Test
    fun reportsQueuedWhileTheServerIsAwayAreSentOnceAndRemoved() {
        val film = catalogTitle("tmdb:movie:910001")
        Stubs.media.history.unreachable = true
        signIn()
        play(film)
        playUntil(500)
        back()
        val key = model().reportKey()!!
        fun queued() = JSONArray(model().prefs.getString(key, "[]")!!)
        waitFor("queued report") { queued().length() == 1 && model().screen != Screen.PLAYER }
        val attempt = queued().getJSONObject(0)
        assertEquals(false, attempt.getBoolean("failed"))
        assertTrue(Stubs.media.history.reports[profile].isNullOrEmpty())

        Stubs.media.history.unreachable = false
        sidebar("Главная")
        waitFor("sent report") { queued().length() == 0 && Stubs.media.history.reports[profile]?.size == 1 }
        assertEquals(attempt.toString(), Stubs.media.history.reports[profile]!!.single().toString())
        // Going home again sends nothing more.
        sidebar("Главная")
        AppHost.settle(1_000)
        assertEquals(1, Stubs.media.history.reports[profile]!!.size)
    }
}
