package org.lanladex.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.lanladex.stubs.AppHost
import org.lanladex.stubs.Catalog
import org.lanladex.stubs.Playback
import org.lanladex.stubs.RemoteClient
import org.lanladex.stubs.StubServers
import org.lanladex.stubs.Stubs
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The phone's side of a TV pairing (phone flavour only; the TV flavour has no cast screens): pairing
 * with the code a TV shows, choosing the TV, casting a title to it, the mini bar and controls sheet
 * that follow the TV's state, the controls notification, and playing here when the TV is offline.
 * The TV is a second device of the account on the other end of the stand-in socket (RemoteClient).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class CastTest {
    @get:Rule(order = 0) val servers = StubServers(fresh = true)
    @get:Rule(order = 1) val device = Playback.Device()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    private var tv: RemoteClient? = null

    @After fun closeTv() { tv?.close() }

    private fun model() = AppHost.model(rule.activity)

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))

    /** Every text and description on screen, the sheet's and dialogs' windows included. */
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) = AppHost.waitUntil(rule, timeoutMs, {
        val m = model()
        "no $what: screen=${m.screen} pairs=${m.pairs} selected=${m.selectedPairId} " +
                "connected=${m.connectedToRemote} remote=${m.remotePlayback?.copy(media = null)} open=${m.remoteControlsOpen} " +
                "note='${m.note}' error=${m.pairingError} texts=${AppHost.texts(rule.activity)}"
    }, done)

    /** The TV: a second device of the account with its remote socket open, offering TV controls. */
    private fun connectTv(): RemoteClient =
        RemoteClient.signIn(kind = "tv", name = "Гостиная").also { tv = it }.connect(controls = true)

    /** A frame the TV receives, while the app's main looper runs. */
    private fun RemoteClient.receives(type: String, match: (JSONObject) -> Boolean = { true }): JSONObject =
        next(type, 20_000, ::idle, match) ?: throw AssertionError("the TV got no $type; it got ${frames.toList()}")

    private fun openRemoteScreen() {
        rule.onNodeWithText("Настройки").performClick()
        waitFor("settings") { "Управление с телефона" in AppHost.texts(rule.activity) }
        rule.onNodeWithText("Управление с телефона").performClick()
        waitFor("the cast screen") { "Трансляция на телевизор" in AppHost.texts(rule.activity) && model().pairsLoaded }
    }

    private fun phoneDevice() = Stubs.media.devices.getValue(model().accounts.device!!)

    @Test
    fun pairingWithTheTvsCodeSelectsItAndForgettingItRemovesThePair() {
        if (BuildConfig.IS_TV) return
        val tv = connectTv()
        AppHost.signIn(rule)
        openRemoteScreen()
        // No pairs yet: the empty card and the button that opens the pairing dialog.
        assertTrue(AppHost.texts(rule.activity).toString(), "Добавить ТВ" in AppHost.texts(rule.activity))
        rule.onNodeWithText("Добавить ТВ").performClick()
        waitFor("the pairing dialog") { shows("Введите код с телевизора") }

        // A code the TV did not show is refused with the server's 404, shown in the dialog.
        val code = tv.code()
        val wrong = if (code == "000000") "111111" else "000000"
        val field = hasSetTextAction() and hasContentDescription("Код")
        rule.onNode(field).performTextInput(wrong)
        rule.onAllNodesWithText("Подключить").onFirst().performClick()
        waitFor("the refusal") { shows("Код не найден. Получите новый код на телевизоре.") }
        assertTrue(Stubs.media.remote.pairs.isEmpty())

        // The TV's own code makes a pending pair; once the TV confirms it, the phone selects it.
        rule.onNode(field).performTextClearance()
        rule.onNode(field).performTextInput(code)
        rule.onAllNodesWithText("Подключить").onFirst().performClick()
        waitFor("the pending pair") { Stubs.media.remote.pairs.isNotEmpty() && !model().pairingDialogOpen }
        val pair = Stubs.media.remote.pairs.single()
        assertTrue(pair.phone === phoneDevice() && !pair.confirmed)
        tv.confirm(pair.id)
        waitFor("the TV selected") { model().selectedPairId == pair.id }
        // The mini bar names the TV and says it is ready.
        waitFor("the mini bar") { "Готов к просмотру" in AppHost.texts(rule.activity) }
        assertTrue("Гостиная" in AppHost.texts(rule.activity))

        // Forget from the row's menu asks first; confirming removes the pair and the selection.
        rule.onAllNodes(hasClickAction() and hasParent(hasText("Гостиная") and hasClickAction())).onFirst().performClick()
        waitFor("the row's menu") { shows("Forget") }
        rule.onNodeWithText("Forget").performClick()
        waitFor("the confirmation") { shows("Удалить устройство?") }
        assertTrue(shows("Устройство «Гостиная» будет отвязано."))
        rule.onAllNodesWithText("Удалить").onFirst().performClick()
        waitFor("the pair removed") { Stubs.media.remote.pairs.isEmpty() && model().selectedPairId == null }
        waitFor("the mini bar gone") { "Готов к просмотру" !in AppHost.texts(rule.activity) }
    }

    @Test
    fun castingATitleSendsItToTheTvAndTheSheetAndNotificationFollowTheTv() {
        if (BuildConfig.IS_TV) return
        val tv = connectTv()
        AppHost.signIn(rule)
        val pair = Stubs.media.remote.pair(tv.device, phoneDevice())
        openRemoteScreen()
        // Choosing the TV on the cast screen.
        waitFor("the TV's row") { "Гостиная" in AppHost.texts(rule.activity) }
        rule.onNodeWithText("Гостиная").performClick()
        waitFor("the TV selected") { model().playbackPair?.getString("id") == pair.id && model().tvControls }

        // Play on a film's card goes to the TV, which the server acknowledges.
        val film = Media.parse(Catalog.media(Stubs.catalog.titles.first { it.getString("id") == "tmdb:movie:910001" }))
        rule.runOnUiThread { model().title(film) }
        waitFor("the card") { "Смотреть" in AppHost.texts(rule.activity) }
        rule.onNodeWithText("Смотреть").performClick()
        val play = tv.receives("play")
        assertEquals(pair.id, play.getString("pair_id"))
        assertEquals(film.id, play.getString("item_id"))
        assertEquals(film.title, play.getString("title"))
        assertEquals(film.mediaId, play.getString("media_id"))
        assertEquals(model().profile, play.getString("profile_id"))
        assertTrue(model().screen != Screen.PLAYER)
        // The controls sheet opens over the card.
        waitFor("the sheet") { model().remoteControlsOpen && shows("УПРАВЛЕНИЕ ЭКРАНОМ") }

        // The TV's state (its own id for the item: the media id it was sent) fills the sheet.
        tv.send(JSONObject().put("type", "state").put("command_id", "s1").put("item_id", film.mediaId)
            .put("playing", true).put("position_ms", 65_000).put("duration_ms", 5_400_000)
            .put("audio", JSONObject().put("level", 30).put("min", 0).put("max", 100).put("player", true)))
        waitFor("the TV's position") { shows("01:05") && shows("90:00") }
        rule.onNode(hasText(film.title) and hasAnySibling(hasText("УПРАВЛЕНИЕ ЭКРАНОМ"))).assertExists()
        assertEquals(true, model().remotePlayback?.playing)
        assertEquals(30, model().remoteAudio?.level)

        // Pause in the sheet reaches the TV; the TV's next state turns the button to play.
        rule.onNode(hasContentDescription("Пауза") and hasClickAction() and hasAnyAncestor(hasScrollAction())).performClick()
        tv.receives("pause") { it.optString("pair_id") == pair.id }
        tv.send(JSONObject().put("type", "state").put("command_id", "s2").put("item_id", film.mediaId)
            .put("playing", false).put("position_ms", 66_000).put("duration_ms", 5_400_000))
        waitFor("the paused state") { shows("01:06") && model().remotePlayback?.playing == false }

        // The activity started the controls service; its notification carries the same state.
        val app = ApplicationProvider.getApplicationContext<LanladexApplication>()
        val started = generateSequence { shadowOf(app).nextStartedService }.toList()
        assertTrue(started.toString(), started.any { it.component?.className == CastControlsService::class.java.name })
        val service = Robolectric.buildService(CastControlsService::class.java).create()
        try {
            val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            var shown: Notification? = null
            waitFor("the notification") {
                shown = notifications.allNotifications.firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == film.title }
                shown != null
            }
            val notification = shown!!
            assertEquals("Гостиная", notification.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString())
            assertEquals(listOf("Назад", "Продолжить", "Вперёд"), notification.actions.map { it.title.toString() })
            // Its resume action reaches the TV.
            notification.actions[1].actionIntent.send()
            tv.receives("resume") { it.optString("pair_id") == pair.id }

            // Tapping it opens the controls again once they were closed.
            rule.onNodeWithText("Закрыть").performClick()
            waitFor("the sheet closed") { !model().remoteControlsOpen }
            val open = shadowOf(notification.contentIntent).savedIntent
            assertEquals("org.lanladex.app.OPEN_REMOTE_MEDIA", open.action)
            rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, Intent(open)) }
            waitFor("the sheet from the notification") { model().remoteControlsOpen && shows("УПРАВЛЕНИЕ ЭКРАНОМ") }
        } finally {
            service.destroy()
        }
    }

    @Test
    fun playWithTheChosenTvOfflinePlaysHere() {
        if (BuildConfig.IS_TV) return
        // The TV is paired but has no socket open: the pairs say tv_online false.
        tv = RemoteClient.signIn(kind = "tv", name = "Гостиная")
        AppHost.signIn(rule)
        val pair = Stubs.media.remote.pair(tv!!.device, phoneDevice())
        openRemoteScreen()
        waitFor("the TV's row") { "Гостиная" in AppHost.texts(rule.activity) }
        rule.onNodeWithText("Гостиная").performClick()
        waitFor("the TV selected") { model().selectedPairId == pair.id }
        assertEquals(false, model().tvOnline)
        // Offline, the mini bar stays hidden.
        assertTrue("Готов к просмотру" !in AppHost.texts(rule.activity) && "Нет связи с устройством" !in AppHost.texts(rule.activity))

        val film = Media.parse(Catalog.media(Stubs.catalog.titles.first { it.getString("id") == "tmdb:movie:910001" }))
        rule.runOnUiThread {
            Playback.surface(model().player)
            model().title(film)
        }
        waitFor("the card") { "Смотреть" in AppHost.texts(rule.activity) }
        rule.onNodeWithText("Смотреть").performClick()
        waitFor("local playback", 60_000) { model().screen == Screen.PLAYER && model().active != null }
        assertNull(model().selectedPairId)
        assertNull(model().remotePlayback)
        assertNotNull(model().active?.release)
    }
}
