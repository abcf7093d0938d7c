/*
 * Drives the settings screen of a launched MainActivity after a real sign-in against fresh stub
 * servers. Each test presses rows and then checks the shown texts, the model's fields and the
 * shared preferences the choices are stored in. The rules run in order: servers, then the leftover
 * cache file, then the activity, so the app already finds the leftover when it measures its cache.
 */
package org.lanladex.app

import android.content.Context
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.lanladex.stubs.AppHost
import org.lanladex.stubs.RutrackerServer
import org.lanladex.stubs.StubServers
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The settings screen's rows, each pressed as a person would after signing in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class SettingsTest {
    @get:Rule(order = 0)
    val servers = StubServers(fresh = true)

    /**
     * What an earlier session's torrent left in the engine's cache folder before the app starts
     * (3.3 MiB).
     */
    @get:Rule(order = 1)
    val leftovers = object : ExternalResource() {
        // Runs before the order-2 rule launches the activity, so the file is on disk when the app
        // first sizes its cache.
        override fun before() {
            AppHost.forgetEarlierApplication()
            val context = ApplicationProvider.getApplicationContext<Context>()
            val torrent = File(context.cacheDir, "lanladex-streams/9e9fae13b1eea34b9dc98bf46b2bc3119b161eb4")
            torrent.mkdirs()
            // 3 × 1024 × 1024 + 300 × 1024 = 3,452,928 bytes, about 3.29 MiB, which the cache row
            // is expected to show as "3.3 МБ".
            File(torrent, "0.data").writeBytes(ByteArray(3 * 1024 * 1024 + 300 * 1024))
        }
    }

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun texts() = AppHost.texts(rule.activity)

    /** Shown anywhere, dialogs (their own windows) included. */
    private fun shown(text: String) = rule.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits up to 20 s for every wanted text. On timeout it rethrows an AssertionError that names
     * only the texts still absent plus everything on screen, and keeps the timeout as the cause.
     */
    private fun waitFor(vararg wanted: String) = try {
        rule.waitUntil(20_000) { wanted.all { shown(it) } }
    } catch (timeout: androidx.compose.ui.test.ComposeTimeoutException) {
        throw AssertionError("${wanted.filterNot { shown(it) }} not in ${texts()}", timeout)
    }

    private fun model() = AppHost.model(rule.activity)

    private fun prefs(name: String) = rule.activity.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Signs in and presses the first node with the "Настройки" text; the two row titles confirm
     * that the screen has rendered.
     */
    private fun openSettings() {
        AppHost.signIn(rule)
        rule.onAllNodesWithText("Настройки").onFirst().performClick()
        waitFor("Воспроизведение", "Качество видео")
    }

    @Test
    fun qualityAndLanguageChoicesAreKeptAndFeedTheRanking() {
        openSettings()
        // The defaults: up to 2160p, Russian.
        waitFor("До 2160p", "Русская")
        rule.onNodeWithText("Качество видео").performClick()
        waitFor("Любое", "До 720p", "До 1080p")
        rule.onNodeWithText("До 1080p").performClick()
        rule.onNodeWithText("Язык озвучки").performClick()
        waitFor("Английская")
        rule.onNodeWithText("Английская").performClick()
        waitFor("До 1080p", "Английская")
        // The option list is expected to close once a choice is made, so its "Любое" entry must be
        // gone.
        assertFalse(shown("Любое"))
        assertEquals(1080, model().maxVideoHeight)
        assertEquals("eng", model().audioLanguage)
        // Lets pending UI work settle before the stored values are read; the defaults -1 and null
        // make a key that was never written fail.
        rule.waitForIdle()
        assertEquals(1080, prefs("lanladex").getInt("maxVideoHeight", -1))
        assertEquals("eng", prefs("lanladex").getString("audioLanguage", null))
        // Which versions play automatically follows them: a height over the cap or another language fails.
        fun release(height: Int, language: String) =
            Release("r$height$language", "Часовщик / The Clockmaker (2019) ${height}p", "x", setOf("RuTor"), height = height, audioLanguages = setOf(language))
        // The releases differ only in height and language, so each check tests one setting:
        // 1080/eng passes, 2160 is over the 1080 cap, and rus is not the chosen language.
        assertTrue(model().eligible(release(1080, "eng")))
        assertFalse(model().eligible(release(2160, "eng")))
        assertFalse(model().eligible(release(1080, "rus")))
    }

    @Test
    fun autoplayTogglesAndIsKept() {
        openSettings()
        // Autoplay starts on and each press of the row flips it; the model is polled before the
        // switch and the stored flag are checked.
        assertTrue(model().autoplay)
        rule.onNodeWithText("Следующая серия").performClick()
        rule.waitUntil(5_000) { !model().autoplay }
        rule.onAllNodes(isToggleable()).onFirst().assertIsOff()
        // The default passed is the opposite of the expected value, so a flag that was never
        // written fails.
        assertFalse(prefs("lanladex").getBoolean("autoplay", true))
        rule.onNodeWithText("Следующая серия").performClick()
        rule.waitUntil(5_000) { model().autoplay }
        assertTrue(prefs("lanladex").getBoolean("autoplay", false))
    }

    @Test
    fun accountRemoteAndUpdateRowsOpenTheirScreens() {
        openSettings()
        // The account row is titled by the login.
        rule.onNodeWithText("demo").performClick()
        waitFor("Аккаунт", "Выйти из аккаунта")
        assertEquals(Screen.ACCOUNT, model().screen)
        // The back press must return to the settings list, where the remote row is looked for
        // next.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        waitFor("Управление с телефона")
        rule.onNodeWithText("Управление с телефона").performClick()
        rule.waitUntil(10_000) { model().screen == Screen.REMOTE }
        rule.onAllNodesWithText("Настройки").onFirst().performClick()
        waitFor("Проверить обновления")
        rule.onNodeWithText("Проверить обновления").performClick()
        rule.waitUntil(10_000) { model().screen == Screen.UPDATES }
    }

    @Test
    fun rutrackerRefusesAWrongPasswordConnectsWithTheRightOneAndAddsItsReleases() {
        openSettings()
        waitFor("RuTracker.org", "Не подключён")

        // Opens the RuTracker dialog, fills the login and password fields found by their labels,
        // and presses connect; it is used for the wrong password and then the right one.
        fun connect(password: String) {
            rule.onNodeWithText("RuTracker.org").performClick()
            waitFor("Подключить")
            rule.onNode(hasSetTextAction() and hasText("Логин")).performTextInput(RutrackerServer.USER)
            rule.onNode(hasSetTextAction() and hasText("Пароль")).performTextInput(password)
            rule.onNodeWithText("Подключить").performClick()
        }
        connect("not-the-password")
        waitFor("Не удалось войти в RuTracker.org. Проверьте логин и пароль.", "Не подключён")
        assertFalse(model().rutrackerConnected)
        // A refused login must leave no session on the tracker stub; the right one must leave
        // exactly one.
        assertTrue(RutrackerServer.sessions.isEmpty())

        connect(RutrackerServer.PASSWORD)
        waitFor("RuTracker.org подключён на этом устройстве.", "Подключён")
        assertEquals(1, RutrackerServer.sessions.size)

        // Search now asks the tracker too, and its topics show as releases.
        rule.onAllNodesWithText("Поиск").onFirst().performClick()
        rule.onNode(hasSetTextAction() and hasText("Название")).performTextInput("Часовщик")
        rule.onNodeWithText("Искать раздачи").performClick()
        rule.waitUntil(20_000) { texts().any { "Часовщик / The Clockmaker [2019, Детектив, Драма, WEB-DL 2160p]" in it } }
        // The tracker's result is the release marked as a private source. Its id carries the topic
        // number after ':', and the download URL must repeat that number.
        val privateRelease = model().searchReleases.first { it.privateSource }
        assertEquals(setOf("RuTracker.org"), privateRelease.providers)
        assertEquals("https://rutracker.org/forum/dl.php?t=${privateRelease.id.substringAfter(':')}", privateRelease.source)
        // Its .torrent is one the engine reads: the client fetches it with the session.
        val torrent = model().rutracker.torrent(privateRelease.source)!!
        // A bencoded torrent starts with a dictionary, 'd', so the first byte checks that the body
        // fetched with the session is torrent data.
        assertTrue(torrent.first() == 'd'.code.toByte())

        // Disconnecting drops the session and the private releases.
        rule.onAllNodesWithText("Настройки").onFirst().performClick()
        rule.onNodeWithText("RuTracker.org").performClick()
        waitFor("Сейчас подключён.")
        rule.onNodeWithText("Отключить").performClick()
        waitFor("RuTracker.org отключён.", "Не подключён")
        assertTrue(model().searchReleases.none { it.privateSource })
        // After disconnecting, the same source must give null, so the session is gone along with
        // the private results.
        assertEquals(null, model().rutracker.torrent(privateRelease.source))
    }

    @Test
    fun clearingTheCacheFreesWhatATorrentLeft() {
        openSettings()
        val folder = File(rule.activity.cacheDir, "lanladex-streams")
        waitFor("Очистить видеокеш", "3.3 МБ")
        rule.onNodeWithText("Очистить видеокеш").performClick()
        waitFor("Очистить видеокеш?", "Занято 3.3 МБ")
        rule.onNodeWithText("Очистить").performClick()
        waitFor("Временный кеш очищен.", "0 Б")
        assertEquals(0L, model().cacheBytes)
        // The streams folder itself must remain and be empty; if list() returned null, the !!
        // would fail the test.
        assertEquals(emptyList<String>(), folder.list()!!.toList())
    }

    @Test
    fun theWatchDialogShowsTheLinkStateAndApprovesOnlyForAChosenTv() {
        // The watch bridge is the phone's.
        if (BuildConfig.IS_TV) {
            openSettings()
            assertFalse("Часы" in texts())
            return
        }
        openSettings()
        rule.onNodeWithText("Часы").performClick()
        waitFor("Связь с часами", "Выключено.")
        // Only the switch inside the dialog is pressed, because the settings list behind it has
        // its own toggles, such as autoplay.
        rule.onAllNodes(isToggleable()).filter(hasAnyAncestor(isDialog())).onFirst().performClick()
        waitFor("Запускаем связь с часами…", "Код с часов")
        assertTrue(prefs("watch_bridge").getBoolean("enabled", false))
        // Turning the link on must store the enabled flag and also start WatchBridgeService, whose
        // start Robolectric records.
        assertEquals(WatchBridgeService::class.java.name, shadowOf(rule.activity.application).nextStartedService.component!!.className)

        // The code a watch shows cannot be approved while no TV is chosen.
        val code = WatchLink.begin().getString("code")
        rule.onNode(hasSetTextAction() and hasText("Код с часов")).performTextInput(code)
        rule.onNodeWithText("Подтвердить").performClick()
        waitFor("Сначала выберите телевизор в «Управление с телефона».")

        // A watch linked earlier (the bridge keeps only its token's hash) shows as linked and is forgotten.
        prefs("watch_bridge").edit().putString("hash", "c2hhMjU2").putString("device", "d").putString("profile", "p").putString("target", "t").commit()
        rule.onNodeWithText("Закрыть").performClick()
        rule.onNodeWithText("Часы").performClick()
        waitFor("Часы подключены.", "Забыть часы")
        rule.onNodeWithText("Забыть часы").performClick()
        waitFor("Код с часов")
        // Forgetting must clear both the linked flag and the stored hash, and it returns the
        // dialog to code entry.
        assertFalse(WatchLink.linked)
        assertFalse(prefs("watch_bridge").contains("hash"))
    }
}
