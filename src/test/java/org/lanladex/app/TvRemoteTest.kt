package org.lanladex.app

import android.media.AudioManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
import org.lanladex.stubs.MediaApi
import org.lanladex.stubs.Playback
import org.lanladex.stubs.RemoteClient
import org.lanladex.stubs.StubServers
import org.lanladex.stubs.Stubs
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The TV's side of pairing and remote control (tv flavour; the phone flavour has no such screen and
 * returns at once): the code shown on REMOTE and its expiry, a phone's request appearing as pending
 * and confirmed, and a phone's commands over the remote socket's stand-in — play, pause, set_volume
 * with its reply, commands for another pair dropped — and the socket coming back after a drop.
 * The phone is a plain WebSocket client (RemoteClient) of the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class TvRemoteTest {
    @get:Rule(order = 0)
    val servers = StubServers(fresh = true)

    @get:Rule(order = 1)
    val device = Playback.Device()

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    private val remote get() = Stubs.media.remote

    private fun texts() = AppHost.texts(rule.activity)

    private fun model() = AppHost.model(rule.activity)

    private fun shown(text: String) = rule.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Waits for [done] with the main looper running, telling what did not come. */
    private fun waitFor(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) = AppHost.waitUntil(rule, timeoutMs, {
        val m = model()
        "no $what: screen=${m.screen} connected=${m.connectedToRemote} pairs=${m.pairs} " +
                "note='${m.note}' texts=${texts()}"
    }, done)

    /** The first frame of [type] the client received that [match] accepts (earlier others are passed over). */
    private fun frame(client: RemoteClient, type: String, match: (JSONObject) -> Boolean = { true }): JSONObject {
        var found: JSONObject? = null
        waitFor("$type frame") {
            while (found == null) {
                val next = client.frames.poll() ?: break
                if (next.optString("type") == type && match(next)) found = next
            }
            found != null
        }
        return found!!
    }

    private fun openRemoteScreen() {
        rule.onAllNodesWithText("Настройки").onFirst().performClick()
        waitFor("settings") { shown("Управление с телефона") }
        rule.onNodeWithText("Управление с телефона").performClick()
        waitFor("remote screen") { shown("Код подключения") }
    }

    /** The device the app signed in as (the only session before any RemoteClient signs in). */
    private fun tv(): MediaApi.Device = Stubs.media.sessions.values.single().device

    private fun musicVolume() = rule.activity.getSystemService(AudioManager::class.java)!!.getStreamVolume(AudioManager.STREAM_MUSIC)

    @Test
    fun aCodeIsShownAPhonePairsWithItAndTheTvConfirmsAndRemovesIt() {
        if (!BuildConfig.IS_TV) return
        AppHost.signIn(rule)
        openRemoteScreen()
        waitFor("empty list") { shown("Подключённых телефонов пока нет") }
        rule.onNodeWithText("Показать код").performClick()
        waitFor("code") { remote.codes.size == 1 && shown(remote.codes.single().code) }
        val code = remote.codes.single().code
        assertTrue(shown("Новый код"))

        // A phone of the account enters the code; on the TV's list it comes up as a request once
        // the screen is opened again.
        val phone = RemoteClient.signIn(kind = "phone", name = "Pixel гостя")
        val pairId = phone.pair(code)
        openRemoteScreen()
        waitFor("pending phone") { shown("Запросы на подключение") && shown("Pixel гостя") && shown("Подтвердить") }
        rule.onNodeWithText("Подтвердить").performClick()
        waitFor("confirmed pair") { remote.pair(pairId)?.confirmed == true && !shown("Подтвердить") && shown("Pixel гостя") }
        assertFalse(shown("Запросы на подключение"))
        // The phone sees the TV online and offering its controls; the TV keeps listening in the background.
        val seen = phone.pairs().single()
        assertTrue(seen.toString(), seen.getBoolean("confirmed") && seen.getBoolean("tv_online") && seen.getBoolean("tv_controls"))
        val app = shadowOf(rule.activity.application)
        waitFor("receiver service") { app.peekNextStartedService()?.component?.className == TvRemoteReceiverService::class.java.name }

        // Removing the pair asks first, then deletes it on the server and stops the service.
        rule.onNodeWithText("Удалить").performClick()
        waitFor("removal dialog") { shown("Удалить сопряжение?") }
        rule.onAllNodesWithText("Удалить").onLast().performClick()
        waitFor("pair removed") { remote.pairs.isEmpty() && !shown("Pixel гостя") && shown("Подключённых телефонов пока нет") }
        waitFor("receiver stopped") { app.nextStoppedService?.component?.className == TvRemoteReceiverService::class.java.name }

        // A code lives as long as the server says: a new one of a second blanks itself.
        remote.codeLifetimeSeconds = 1
        rule.onNodeWithText("Новый код").performClick()
        waitFor("new code") { remote.codes.any { it.code != code && shown(it.code) } }
        waitFor("expiry") { model().pairingCode.isEmpty() && shown("—") && shown("Показать код") }
    }

    @Test
    fun aPlayFromThePhoneOpensAndPlaysTheTitleAndPauseStopsIt() {
        if (!BuildConfig.IS_TV) return
        val film = Media.parse(Catalog.media(Stubs.catalog.titles.first { it.getString("id") == "tmdb:movie:910001" }))
        AppHost.signIn(rule)
        val tv = tv()
        val phone = RemoteClient.signIn(kind = "phone", name = "Pixel")
        val pair = remote.pair(tv, phone.device)
        openRemoteScreen()
        waitFor("paired and connected") { shown("Pixel") && model().connectedToRemote && remote.online(tv) }
        phone.connect()
        rule.runOnUiThread { Playback.surface(model().player) }

        val command = phone.command("play", pair.id, "item_id" to film.id, "title" to film.title, "media_id" to film.mediaId)
        // The stand-in acknowledges the play it handed to the TV.
        assertTrue(frame(phone, "ack") { it.optString("command_id") == command }.getBoolean("accepted"))
        // The test clip lasts two seconds: it may have ended by the time the wait looks.
        waitFor("player", 60_000) { model().screen == Screen.PLAYER && model().active != null }
        // The TV tells the phone what it plays.
        frame(phone, "state") { it.optString("item_id") == film.identity && it.optBoolean("playing") }
        assertEquals(film.id, model().active?.media?.id)
        phone.command("pause", pair.id)
        waitFor("paused") { !model().player.playWhenReady }
        frame(phone, "state") { it.optString("item_id") == film.identity && !it.optBoolean("playing") }
    }

    @Test
    fun setVolumeChangesTheSystemVolumeAndOtherPairsAreIgnoredAcrossReconnects() {
        if (!BuildConfig.IS_TV) return
        AppHost.signIn(rule)
        val tv = tv()
        val phone = RemoteClient.signIn(kind = "phone", name = "Pixel")
        val stranger = RemoteClient.signIn(kind = "phone", name = "Чужой")
        val pair = remote.pair(tv, phone.device)
        val pending = remote.pair(tv, stranger.device, confirmed = false)
        openRemoteScreen()
        waitFor("paired and connected") { shown("Pixel") && model().connectedToRemote && remote.online(tv) }
        phone.connect()
        stranger.connect()
        val before = musicVolume()
        val level = if (before >= 10) before - 5 else before + 5

        // Commands naming a pair not yet confirmed, or the pair of another phone, never reach the TV.
        stranger.command("set_volume", pending.id, "level" to level)
        stranger.command("set_volume", pair.id, "level" to level)
        waitFor("dropped") { remote.dropped.size == 2 }

        val command = phone.command("set_volume", pair.id, "level" to level)
        val reply = frame(phone, "state") { it.optString("reply_to") == command }
        assertEquals(level, musicVolume())
        val audio = reply.getJSONObject("audio")
        assertEquals(level, audio.getInt("level"))
        assertFalse(audio.getBoolean("player"))
        assertEquals(audio.getInt("max"), rule.activity.getSystemService(AudioManager::class.java)!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
        // The stranger's commands changed nothing and got no answer.
        assertNull(stranger.frames.firstOrNull { it.optString("type") == "state" && it.has("reply_to") })

        // A dropped socket comes back with back-off; one refused for an expired session is opened
        // again after the pairs' call refreshed the tokens.
        val token = Stubs.media.sessions.getValue(tv.id).access
        remote.drop(tv)
        waitFor("socket back") { model().connectedToRemote && remote.online(tv) }
        Stubs.media.expireAccessTokens()
        remote.drop(tv)
        waitFor("socket back with new tokens") {
            model().connectedToRemote && remote.connections.any { it.device === tv } &&
                Stubs.media.sessions.getValue(tv.id).access != token
        }
        assertTrue(model().loggedIn)
        // The reconnected TV still answers: wake replies with the wake result.
        phone.frames.clear()
        val wake = phone.command("wake", pair.id)
        assertTrue(frame(phone, "state") { it.optString("reply_to") == wake }.has("wake"))
    }
}
