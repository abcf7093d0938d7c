package org.lanladex.app

import android.content.res.Configuration
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import android.view.View
import android.view.ViewGroup
import androidx.media3.ui.PlayerView
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.media3.common.C
import androidx.media3.common.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * The player screen on a playing stand-in stream (the test clip: two seconds, Russian and English
 * audio): its transport, timeline, panels (speed, sleep timer, audio), episodes, back and
 * picture-in-picture, and retry after a player error.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class PlayerScreenTest {
    @get:Rule(order = 0)
    val servers = StubServers(fresh = true)

    @get:Rule(order = 1)
    val device = Playback.Device()

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    private val film = "tmdb:movie:910001"

    private fun texts() = AppHost.texts(rule.activity)

    private fun model() = AppHost.model(rule.activity)

    private fun waitFor(what: String, timeoutMs: Long = 30_000, done: () -> Boolean) = AppHost.waitUntil(rule, timeoutMs, {
        val m = model()
        "no $what: screen=${m.screen} active=${m.active?.release?.id} state=${m.player.playbackState} " +
                "firstFrame=${m.firstFrame} error='${m.playerError}' note='${m.note}' texts=${texts()}"
    }, done)

    /** Signs in, opens the title's card and presses Смотреть; waits for the player's first frame. */
    private fun play(id: String) {
        val media = Media.parse(Catalog.media(Stubs.catalog.titles.first { it.getString("id") == id }))
        rule.waitUntil(20_000) { "Логин" in texts() }
        AppHost.signIn(rule)
        rule.runOnUiThread { model().title(media) }
        rule.waitUntil(20_000) { "Смотреть" in texts() }
        rule.onNodeWithText("Смотреть").performClick()
        awaitFrame()
    }

    /**
     * Waits for the first frame. The screen's PlayerView takes the player's video output for its
     * SurfaceView, which gets no Surface here, so the stand-in surface is attached after it.
     */
    private fun awaitFrame() {
        var attached: PlayerView? = null
        waitFor("first frame") {
            // A new PlayerView (the screen composed again) takes the output back: attach again.
            playerView()?.takeIf { it.player != null && it !== attached }?.let { view ->
                attached = view
                rule.runOnUiThread { Playback.surface(model().player) }
            }
            model().player.playbackState == Player.STATE_READY && model().firstFrame
        }
    }

    private fun playerView(): PlayerView? {
        fun find(view: View): PlayerView? = view as? PlayerView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(rule.activity.window.decorView)
    }

    /** Every text on screen, dialogs included. */
    private fun allTexts() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
        .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    /** Shows the controls (a tap on the video) when they have hidden. */
    private fun controls() {
        if (rule.onAllNodesWithContentDescription("Назад 10 секунд").fetchSemanticsNodes().isEmpty()) {
            rule.runOnUiThread { model().player.pause() }
            waitFor("controls") { rule.onAllNodesWithContentDescription("Назад 10 секунд").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    /** Opens a panel: the TV's action row names it [tv], the phone's gear menu [phone]. */
    private fun panel(tv: String, phone: String) {
        controls()
        if (!BuildConfig.IS_TV) rule.onNodeWithContentDescription("Настройки воспроизведения").performClick()
        rule.onNodeWithText(if (BuildConfig.IS_TV) tv else phone).performClick()
        rule.waitForIdle()
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun transportSeekSpeedSleepTimerAndBack() {
        play(film)
        controls()
        rule.onNodeWithContentDescription("Пауза").performClick()
        waitFor("pause") { !model().player.playWhenReady }
        rule.onNodeWithContentDescription("Воспроизвести").performClick()
        waitFor("play") { model().player.playWhenReady }

        // The timeline seeks where it is let go; the model's position follows the player on a
        // 300 ms tick, so both are looked for in a window wider than one tick.
        controls()
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(1_200f) }
        waitFor("seek") { model().player.currentPosition in 1_200L..1_600L && model().position in 1_200L..1_600L }

        panel("Скорость", "Скорость")
        rule.onNodeWithText("1.5x").performClick()
        waitFor("speed") { model().player.playbackParameters.speed == 1.5f && !shown("0.75x") }

        // Thirty minutes of sleep timer pause the player once they pass.
        panel("Таймер сна", "Расширенные настройки")
        rule.onNodeWithText("30 минут").performClick()
        waitFor("timer") { shown("30 мин") && !shown("180 минут") }
        rule.runOnUiThread { model().player.play() }
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31))
        waitFor("sleep") { !model().player.playWhenReady && model().timerStatus == "" }

        // Back closes the open panel first, then the player.
        panel("Скорость", "Скорость")
        waitFor("panel") { shown("1.5x") }
        back()
        waitFor("panel closed") { !shown("1.5x") }
        assertEquals(Screen.PLAYER, model().screen)
        back()
        waitFor("player closed") { model().screen != Screen.PLAYER }
    }

    /** The language of the audio track the player has selected. */
    private fun audio() = model().player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
        .flatMap { group -> (0 until group.length).filter { group.isTrackSelected(it) }.map { group.getTrackFormat(it).language } }
        .firstOrNull()

    @Test
    fun audioChoiceIsRememberedForTheSeriesAndNextEpisodePlays() {
        // Autoplay off (the Settings switch), so the two-second clip does not move on by itself.
        rule.runOnUiThread { model().toggleAutoplay() }
        play("tmdb:tv:930001")
        rule.runOnUiThread { model().player.pause() }
        val first = model().nowPlaying!!
        assertEquals("ru", audio()?.take(2))
        // The clip's second audio track is English.
        panel("Аудио", "Звуковая дорожка")
        rule.onNodeWithText("Дорожка 2", substring = true).performClick()
        waitFor("english audio") { audio()?.startsWith("en") == true }

        controls()
        rule.onNodeWithContentDescription("Следующая серия").performClick()
        waitFor("next episode") { model().nowPlaying?.episode == first.episode!! + 1 }
        awaitFrame()
        // The next episode starts in the language chosen for the series.
        waitFor("remembered audio") { audio()?.startsWith("en") == true }
    }

    @Test
    fun playerErrorOffersRetryAndPictureInPictureHidesTheOverlay() {
        val film = Media.parse(Catalog.media(Stubs.catalog.titles.first { it.getString("id") == "kp:movie:920008" }))
        rule.waitUntil(20_000) { "Логин" in texts() }
        AppHost.signIn(rule)
        // English audio is asked for; the film's only release is Russian: the player shows the error.
        rule.runOnUiThread { model().updateVideoPreferences(2160, "eng"); model().title(film) }
        rule.waitUntil(20_000) { "Смотреть" in texts() }
        rule.onNodeWithText("Смотреть").performClick()
        waitFor("error") { shown("Повторить") && shown("Нет версий с выбранными языком и качеством") }
        // With Russian allowed again, Повторить plays it.
        rule.runOnUiThread { model().updateVideoPreferences(2160, "rus") }
        rule.onNodeWithText("Повторить").performClick()
        awaitFrame()
        assertEquals("rutor-6a91e758f8b4", model().active?.release?.id)
        assertEquals("", model().playerError)
        assertFalse(shown("Повторить"))

        // Entering picture-in-picture (the system reports the mode) leaves only the video.
        controls()
        rule.runOnUiThread { rule.activity.onPictureInPictureModeChanged(true, Configuration(rule.activity.resources.configuration)) }
        waitFor("overlay hidden") { rule.onAllNodesWithContentDescription("Назад 10 секунд").fetchSemanticsNodes().isEmpty() }
        assertTrue(rule.activity.playbackInPictureInPicture)
        assertEquals(Screen.PLAYER, model().screen)
    }
}
