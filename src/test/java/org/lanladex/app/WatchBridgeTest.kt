package org.lanladex.app

import android.content.Context
import android.content.Intent
import android.util.Base64
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.Executors
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.lanladex.stubs.AppHost
import org.lanladex.stubs.RemoteClient
import org.lanladex.stubs.StubServers
import org.lanladex.stubs.Stubs
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/**
 * The phone's watch bridge, asked over HTTP on 127.0.0.1:47681 as the watch app asks it: refusing
 * a watch that is not linked, linking by the code approved in the phone's watch dialog, the
 * catalogue and history three at a time, posters as the watch's TGA, and playing on the linked TV.
 * The bridge is the phone's, so on a TV every test returns at once.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class WatchBridgeTest {
    @get:Rule(order = 0)
    val servers = StubServers(fresh = true)

    /**
     * The watch link was turned on earlier (the bridge starts again whenever a signed-in phone
     * resumes); the running bridge is stopped after the test, which frees its port.
     */
    @get:Rule(order = 1)
    val bridge = object : ExternalResource() {
        override fun before() {
            AppHost.forgetEarlierApplication()
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("watch_bridge", Context.MODE_PRIVATE)
                .edit().putBoolean("enabled", true).commit()
        }

        override fun after() {
            service?.destroy()
            tvs.forEach(RemoteClient::close)
            pool.shutdownNow()
        }
    }

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    private var service: ServiceController<WatchBridgeService>? = null
    private val pool = Executors.newSingleThreadExecutor()
    private val tvs = mutableListOf<RemoteClient>()
    private val http = OkHttpClient()

    private fun texts() = AppHost.texts(rule.activity)

    /** Shown anywhere, dialogs (their own windows) included. */
    private fun shown(text: String) = rule.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(vararg wanted: String) = try {
        rule.waitUntil(20_000) { wanted.all { shown(it) } }
    } catch (timeout: ComposeTimeoutException) {
        throw AssertionError("${wanted.filterNot { shown(it) }} not in ${texts()}", timeout)
    }

    private fun model() = AppHost.model(rule.activity)

    /**
     * Signs in; the app then starts the watch bridge (the link is on), which is created here as
     * Android would create it.
     */
    private fun signInAndStartBridge() {
        AppHost.signIn(rule)
        val started = mutableListOf<Intent>()
        fun bridge(intent: Intent) = intent.component?.className == WatchBridgeService::class.java.name
        rule.waitUntil(10_000) {
            generateSequence { shadowOf(rule.activity.application).nextStartedService }.toCollection(started)
            started.any(::bridge)
        }
        service = Robolectric.buildService(WatchBridgeService::class.java, started.last(::bridge)).create().startCommand(0, 1)
        assertTrue(WatchLink.listening)
    }

    /**
     * Posts [body] to the bridge as the watch does, one connection a request (a refused request's
     * body is left unread); the main looper runs meanwhile, as the bridge answers on it.
     */
    private fun watch(body: JSONObject, token: String? = null, origin: String? = null): JSONObject {
        val request = Request.Builder().url("http://127.0.0.1:47681/v1/watch").header("Connection", "close")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .apply { if (origin != null) header("Origin", origin) }
            .build()
        val reply = pool.submit<Pair<Int, String>> {
            http.newCall(request).execute().use { it.code to it.body!!.string() }
        }
        assertTrue("the bridge did not answer $body", AppHost.settle(20_000) { reply.isDone })
        val (status, text) = reply.get()
        assertEquals(text, 200, status)
        return JSONObject(text)
    }

    private fun watch(action: String, token: String? = null, vararg fields: Pair<String, Any>) =
        watch(JSONObject().put("action", action).apply { fields.forEach { put(it.first, it.second) } }, token)

    /** The media API's TV of the same account, online on the remote socket and paired with this phone. */
    private fun pairedTv(): Pair<RemoteClient, String> {
        val tv = RemoteClient.signIn(kind = "tv", name = "Гостиная").connect(controls = true).also { tvs += it }
        val phone = Stubs.media.devices.getValue(model().accounts.device!!)
        return tv to Stubs.media.remote.pair(tv.device, phone).id
    }

    /**
     * The person picks the TV in "Управление с телефона", then types the watch's code in the
     * watch dialog and approves it.
     */
    private fun approveOnThePhone(code: String) {
        rule.onAllNodesWithText("Настройки").onFirst().performClick()
        waitFor("Управление с телефона")
        rule.onNodeWithText("Управление с телефона").performClick()
        rule.waitUntil(20_000) { AppHost.settle(10); "Гостиная" in texts() }
        rule.onAllNodesWithText("Гостиная").onFirst().performClick()
        rule.waitUntil(10_000) { AppHost.settle(10); model().playbackPair != null }
        rule.onAllNodesWithText("Настройки").onFirst().performClick()
        waitFor("Часы")
        rule.onNodeWithText("Часы").performClick()
        waitFor("Ждём часы.", "Код с часов")
        rule.onNode(hasSetTextAction() and hasText("Код с часов")).performTextInput(code)
        rule.onNodeWithText("Подтвердить").performClick()
        waitFor("Код подтверждён. Часы подключатся через несколько секунд.")
        rule.onNodeWithText("Закрыть").performClick()
    }

    /** A linked watch's token (open, approval on the phone, claim) and the TV it is linked to. */
    private fun link(): Pair<String, RemoteClient> {
        val (tv) = pairedTv()
        val challenge = watch("open")
        approveOnThePhone(challenge.getString("code"))
        return watch("claim", null, "claim" to challenge.getString("challengeSecret")).getString("token") to tv
    }

    @Test
    fun anUnlinkedWatchIsRefusedWithItsCode() {
        if (BuildConfig.IS_TV) return
        signInAndStartBridge()
        // Without a token, or with one never issued, only open and claim are answered.
        assertEquals("link_required", watch("catalog").getString("error"))
        assertEquals("link_required", watch("history", "A".repeat(43)).getString("error"))
        assertEquals("expired", watch("claim", null, "claim" to "B".repeat(43)).getString("error"))
        // A browser page (it sends Origin) is never served.
        assertEquals("unavailable", watch(JSONObject().put("action", "open"), origin = "https://example.com").getString("error"))
        // A code not approved yet: claiming repeats it.
        val challenge = watch("open")
        assertTrue(challenge.getString("code").matches(Regex("\\d{6}")))
        assertEquals(43, challenge.getString("challengeSecret").length)
        assertEquals(challenge.getString("code"), watch("claim", null, "claim" to challenge.getString("challengeSecret")).getString("code"))
        // Signed out, the phone has no account for the watch at all.
        rule.onAllNodesWithText("Настройки").onFirst().performClick()
        waitFor("demo")
        rule.onNodeWithText("demo").performClick()
        waitFor("Выйти из аккаунта")
        rule.onNodeWithText("Выйти из аккаунта").performClick()
        rule.waitUntil(20_000) { AppHost.settle(10); !model().loggedIn }
        assertEquals("no_account", watch("open").getString("error"))
    }

    @Test
    fun aWatchLinksByTheCodeApprovedOnThePhone() {
        if (BuildConfig.IS_TV) return
        signInAndStartBridge()
        val (_, pairId) = pairedTv()
        val challenge = watch("open")
        val secret = challenge.getString("challengeSecret")
        approveOnThePhone(challenge.getString("code"))
        val claimed = watch("claim", null, "claim" to secret)
        assertTrue(claimed.getBoolean("linked"))
        val token = claimed.getString("token")
        assertEquals(43, token.length)
        assertTrue(WatchLink.linked)
        // Only the token's hash is kept, with the owner and the TV it was approved for.
        val stored = rule.activity.getSharedPreferences("watch_bridge", Context.MODE_PRIVATE)
        assertNotEquals(token, stored.getString("hash", null))
        assertEquals(pairId, stored.getString("target", null))
        assertEquals(model().accounts.device, stored.getString("device", null))
        // The token opens the bridge; the challenge is spent.
        assertEquals(true, watch("open", token).getBoolean("linked"))
        assertEquals("expired", watch("claim", null, "claim" to secret).getString("error"))
        val state = watch("state", token)
        assertEquals("Гостиная", state.getString("device"))
        assertTrue(state.getBoolean("online"))
        // Forgetting the watch on the phone unlinks the token.
        rule.onNodeWithText("Часы").performClick()
        waitFor("Часы подключены.", "Забыть часы")
        rule.onNodeWithText("Забыть часы").performClick()
        waitFor("Код с часов")
        assertEquals("link_required", watch("state", token).getString("error"))
    }

    @Test
    fun theCatalogAndHistoryComeThreeAtATime() {
        if (BuildConfig.IS_TV) return
        // Four films were left part-watched on other devices, the newest last.
        val profile = "ff67bfc1-5439-59a8-b172-3e5fef49228d"
        val films = Stubs.media.catalog.titles.filter { it.optString("kind") == "movie" }
        val started = films.take(4).mapIndexed { index, film ->
            Stubs.media.streams.saved["$profile/${film.getString("media_id")}"] = JSONObject()
                .put("position_ms", 10 * 60_000L).put("duration_ms", 100 * 60_000L + index * 60_000L).put("watched", false)
                .put("revision", 1).put("updated_at_ms", 1_700_000_000_000L + index * 1_000L)
            film.getString("title")
        }
        signInAndStartBridge()
        rule.waitUntil(20_000) { AppHost.settle(10); model().historyRows.size == 4 }
        val (token) = link()

        fun titles(page: JSONObject) = (0 until page.getJSONArray("items").length()).map { page.getJSONArray("items").getJSONObject(it).getString("title") }
        val first = watch("catalog", token, "kind" to "movie")
        assertEquals(films.take(3).map { it.getString("title") }, titles(first))
        assertEquals(3, first.getInt("next"))
        val second = watch("catalog", token, "kind" to "movie", "offset" to 3)
        assertEquals(films.subList(3, 6).map { it.getString("title") }, titles(second))
        assertEquals(6, second.getInt("next"))
        val last = watch("catalog", token, "kind" to "movie", "offset" to 6)
        assertEquals(films.subList(6, 8).map { it.getString("title") }, titles(last))
        assertFalse(last.has("next"))
        val film = first.getJSONArray("items").getJSONObject(0)
        assertEquals("detail", film.getString("action"))
        assertEquals(films[0].getString("media_id"), film.getString("key"))

        // History: newest first, with progress and the minutes left.
        val history = watch("history", token)
        assertEquals(started.reversed().take(3), titles(history))
        assertEquals(3, history.getInt("next"))
        val newest = history.getJSONArray("items").getJSONObject(0)
        assertEquals(10.0 / 103, newest.getDouble("progress"), 1e-9)
        assertEquals(93, newest.getInt("remainingMinutes"))
        val rest = watch("history", token, "offset" to 3)
        assertEquals(listOf(started[0]), titles(rest))
        assertFalse(rest.has("next"))
    }

    @Test
    fun thePosterIsTheWatchsTga() {
        if (BuildConfig.IS_TV) return
        signInAndStartBridge()
        val (token) = link()
        val film = watch("catalog", token, "kind" to "movie").getJSONArray("items").getJSONObject(0)
        assertTrue(film.getBoolean("poster"))
        val tga = Base64.decode(watch("poster", token, "key" to film.getString("key")).getString("data"), Base64.DEFAULT)
        // Header, 256-colour palette, one byte per pixel of 128 × 160.
        assertEquals(64 + 256 * 4 + 128 * 160, tga.size)
        assertEquals(128, tga[12].toInt() and 255)
        assertEquals(160, tga[14].toInt() and 255)
        // The stand-in's poster is one colour, not black.
        assertTrue(tga.drop(64 + 256 * 4).any { it.toInt() != 0 })
        // A key never sent to the watch has no poster.
        assertFalse(watch("poster", token, "key" to "no-such-title").has("data"))
    }

    @Test
    fun playCastsToTheLinkedTv() {
        if (BuildConfig.IS_TV) return
        signInAndStartBridge()
        val (token, tv) = link()
        val film = Stubs.media.catalog.titles.first { it.optString("kind") == "movie" }
        val key = watch("catalog", token, "kind" to "movie").getJSONArray("items").getJSONObject(0).getString("key")
        assertEquals("{}", watch("play", token, "key" to key).toString())
        // The TV got the play through the remote socket (and acknowledged it, or the watch would hear tv_unavailable).
        val play = tv.next("play", idle = { AppHost.settle(10) })!!
        assertEquals(film.getString("id"), play.getString("item_id"))
        assertEquals(film.getString("media_id"), play.getString("media_id"))
        assertEquals(film.getString("title"), model().remotePlayback?.media?.title)
        // The TV says it plays; the watch sees it and pauses it there.
        tv.send(JSONObject().put("type", "state").put("item_id", play.getString("item_id")).put("playing", true)
            .put("position_ms", 60_000).put("duration_ms", 6_000_000))
        rule.waitUntil(10_000) { AppHost.settle(10); model().remotePlayback?.playing == true }
        val item = watch("state", token).getJSONObject("item")
        assertEquals(play.getString("item_id"), item.getString("id"))
        assertTrue(item.getBoolean("playing"))
        assertTrue(watch("pause", token, "itemId" to item.getString("id")).has("item"))
        assertTrue(tv.next("pause", idle = { AppHost.settle(10) })!!.getString("pair_id").isNotEmpty())
        // A key never sent to the watch plays nothing.
        assertEquals("unavailable", watch("play", token, "key" to "no-such-title").getString("error"))
    }
}
