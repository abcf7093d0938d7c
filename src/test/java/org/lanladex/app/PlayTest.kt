package org.lanladex.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import org.json.JSONObject
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowLog

/**
 * Playing a title (Play on the card → versions → automatic start, or the version picker), a release
 * picked by hand, the file list of a torrent of several files, the edition-change prompt, the
 * profile's playback preferences, a public torrent through the resume cache and Lampac within the
 * quality setting, against the stand-ins' streams; the player's state tells what plays.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class PlayTest {
    @get:Rule(order = 0)
    val servers = StubServers(fresh = true)

    @get:Rule(order = 1)
    val device = Playback.Device()

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun texts() = AppHost.texts(rule.activity)

    private fun model() = AppHost.model(rule.activity)

    private fun catalogTitle(id: String) = Media.parse(Catalog.media(Stubs.catalog.titles.first { it.getString("id") == id }))

    /** Signs in, does [signedIn] on the screen reached, gives the player a surface and opens the title's card. */
    private fun open(media: Media, signedIn: () -> Unit = {}) {
        rule.waitUntil(20_000) { "Логин" in texts() }
        AppHost.signIn(rule)
        signedIn()
        rule.runOnUiThread {
            Playback.surface(model().player)
            model().title(media)
        }
        rule.waitUntil(20_000) { media.titleWithYear in texts() && "Смотреть" in texts() }
    }

    /**
     * Waits for [done], telling the model's state when it does not come. The player's thread
     * schedules its work on the fake clock, so the clock moves in small steps meanwhile.
     */
    private fun waitFor(timeoutMs: Long, what: String, done: () -> Boolean) = AppHost.waitUntil(rule, timeoutMs, {
        val m = model()
        "no $what: screen=${m.screen} active=${m.active?.release?.id} state=${m.player.playbackState} " +
            "firstFrame=${m.firstFrame} error='${m.playerError}' note='${m.note}' player=${m.player.playerError} " +
            "prompt=${m.editionPrompt} uri=${uri()} releases=${m.releases.map { it.id }} texts=${texts()}"
    }, done)

    /** Waits until [releaseId] plays: the player is READY and its first frame is drawn. */
    private fun awaitPlaying(releaseId: String) {
        waitFor(60_000, "playing $releaseId") {
            model().active?.release?.id == releaseId && model().player.playbackState == Player.STATE_READY && model().firstFrame
        }
        assertEquals(Screen.PLAYER, model().screen)
    }

    private fun uri() = model().player.currentMediaItem?.localConfiguration?.uri.toString()

    @Test
    fun playOnAFilmStartsTheBestRankedReleaseAndPicksOthersByHand() {
        val film = catalogTitle("tmdb:movie:910001")
        open(film)
        rule.onNodeWithText("Смотреть").performClick()
        // The server copy (1080p, rus + eng, first among equals) ranks first and streams with the account's token.
        awaitPlaying("0dbbf855-be60-5d0a-83e0-4df7052fd817")
        assertEquals("https://api.service.example/v1/media/assets/0dbbf855-be60-5d0a-83e0-4df7052fd817/content", uri())
        // Every enabled source offered its version: server variants, the copy, Lift and Lampac.
        val offered = model().releases.map { it.id }
        assertTrue(offered.toString(), offered.containsAll(listOf(
            "rutor-8c3eab788731", "emberglow-58c301dab40e", "lift:5101::", "lampac:${film.mediaId}",
        )))

        // Lift and Lampac picked by hand play their HLS streams from their CDNs.
        rule.runOnUiThread { model().openRelease(model().releases.first { it.id == "lift:5101::" }, film) }
        awaitPlaying("lift:5101::")
        assertEquals("https://cdn.interkh.net/hls/5101/master.m3u8", uri())
        rule.runOnUiThread { model().openRelease(model().releases.first { it.id == "lampac:${film.mediaId}" }, film) }
        awaitPlaying("lampac:${film.mediaId}")
        assertTrue(uri(), uri().startsWith("https://lampac.example/stream/"))
    }

    @Test
    fun aReleaseThatFailsMovesToTheNext() {
        val film = catalogTitle("tmdb:movie:910001")
        // The server copy ranked first has lost its file: the player's error tries the next candidate.
        Stubs.media.streams.lose("0dbbf855-be60-5d0a-83e0-4df7052fd817")
        open(film)
        rule.onNodeWithText("Смотреть").performClick()
        // The 1080p torrent plays from the engine's local stream.
        awaitPlaying("rutor-8c3eab788731")
        assertTrue(uri(), uri().startsWith("http://127.0.0.1:"))
    }

    @Test
    fun aTorrentOfSeveralFilesShowsItsFilesAndPlaysTheChosenOne() {
        val film = catalogTitle("archive:movie:the-little-fox-1958")
        open(film)
        rule.onNodeWithText("Смотреть").performClick()
        // The archive's torrent has no known height, so nothing is eligible and the picker opens.
        waitFor(20_000, "picker") { model().screen == Screen.PLAYER && model().playerError.isNotEmpty() }
        val release = model().releases.single()
        rule.runOnUiThread { model().openRelease(release, film) }
        waitFor(30_000, "file list") { "Выберите видеофайл фильма." in texts() }
        assertEquals(Screen.FILES, model().screen)
        rule.waitUntil(5_000) { "The.Little.Fox.1958_512kb.mp4" in texts() && "the-little-fox-1958_meta.xml" in texts() }
        rule.onNodeWithText("The.Little.Fox.1958_512kb.mp4").performClick()
        awaitPlaying(release.id)
        assertEquals(1, model().active?.file?.index)
    }

    @Test
    fun aSavedPositionOfAnotherEditionRaisesThePrompt() {
        val film = catalogTitle("tmdb:movie:910002")
        // Another device saved 40 minutes of the director's cut; this TV plays up to 1080p, so the
        // theatrical server copy ranks first.
        val profile = Stubs.catalog.accounts.first().getJSONArray("profiles").getJSONObject(0).getString("id")
        Stubs.media.streams.saved["$profile/${film.identity}"] = JSONObject().put("revision", 3).put("position_ms", 2_400_000)
            .put("duration_ms", 6_240_000).put("watched", false).put("edition_id", "directors-cut")
        open(film)
        rule.runOnUiThread { model().updateVideoPreferences(1080, "rus") }
        rule.onNodeWithText("Смотреть").performClick()
        // The dialog is a window of its own: its texts are found through the rule's finders.
        waitFor(30_000, "edition prompt") { rule.onAllNodesWithText("Другой монтаж").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Выбран «Театральная версия». Сохранённая позиция — 40:00.").assertExists()
        rule.onNodeWithText("С начала").performClick()
        awaitPlaying("ffb31f86-fc51-55e8-8a0f-3096c6b98b43")
        assertTrue(model().player.currentPosition < 2_000)
    }

    @Test
    fun noEligibleReleaseOpensThePickerWithItsMessage() {
        val film = catalogTitle("kp:movie:920008")
        open(film)
        // English audio is asked for; the film's only release is Russian.
        rule.runOnUiThread { model().updateVideoPreferences(2160, "eng") }
        rule.onNodeWithText("Смотреть").performClick()
        waitFor(20_000, "picker") { model().screen == Screen.PLAYER && model().playerError.isNotEmpty() }
        assertEquals("Нет версий с выбранными языком и качеством. Выберите видеодорожку вручную.", model().playerError)
        // Picked by hand from the picker it plays all the same.
        rule.runOnUiThread { model().openRelease(model().releases.single(), film) }
        awaitPlaying("rutor-6a91e758f8b4")
    }

    @Test
    fun aSourceAndAnAudioChosenByHandAreWhatTheNextPlayPicks() {
        val film = catalogTitle("tmdb:movie:910001")
        open(film)
        rule.onNodeWithText("Смотреть").performClick()
        awaitPlaying("0dbbf855-be60-5d0a-83e0-4df7052fd817")
        // Lampac picked by hand, and its English audio.
        rule.runOnUiThread { model().openRelease(model().releases.first { it.id == "lampac:${film.mediaId}" }, film) }
        awaitPlaying("lampac:${film.mediaId}")
        rule.runOnUiThread { model().chooseAudio(model().audioOptions(model().player.currentTracks.groups).first { it.choice.language == "eng" }) }
        waitFor(10_000, "English audio") { model().player.audioFormat?.language == "en" }
        // The profile's preferences are the server's: the next play reads them back from there.
        val profile = Stubs.catalog.accounts.first().getJSONArray("profiles").getJSONObject(0).getString("id")
        waitFor(10_000, "saved preferences") {
            Stubs.media.streams.preferences["$profile/${film.mediaId}"]?.let { it.has("audio") && it.optString("source") == "lampac:${film.mediaId}" } == true
        }
        rule.runOnUiThread { model().back() }
        waitFor(20_000, "the card") { model().screen == Screen.MEDIA && "Смотреть" in texts() }
        rule.onNodeWithText("Смотреть").performClick()
        awaitPlaying("lampac:${film.mediaId}")
        waitFor(10_000, "restored English audio") { model().player.audioFormat?.language == "en" }
    }

    @Test
    fun aPublicTorrentPlaysThroughTheResumeCacheAndStartsAgainFromItsKeptMetadata() {
        val film = catalogTitle("kp:movie:920008")
        val hash = Stubs.catalog.titles.first { it.getString("id") == film.id }.getJSONArray("releases").getJSONObject(0).getString("info_hash")
        open(film)
        val before = model().torrentCache.bytes
        rule.onNodeWithText("Смотреть").performClick()
        awaitPlaying("rutor-6a91e758f8b4")
        // The media API's metainfo was verified by the engine: the head and tail are read through the resume cache.
        assertEquals(hash, model().verifiedPublicHash)
        waitFor(10_000, "resume cache") { model().torrentCache.bytes > before }
        rule.runOnUiThread { model().back() }
        waitFor(20_000, "the card") { model().screen == Screen.MEDIA && "Смотреть" in texts() }
        rule.onNodeWithText("Смотреть").performClick()
        awaitPlaying("rutor-6a91e758f8b4")
        assertEquals(hash, model().verifiedPublicHash)
        assertTrue(ShadowLog.getLogsForTag("LanladexPlayback").map { it.msg }.last { "metadata_local=" in it }.contains("metadata_local=true"))
    }

    @Test
    fun upTo720pPlaysLampacsStreamWithinIt() {
        val film = catalogTitle("tmdb:movie:910001")
        open(film, ::upTo720p)
        rule.onNodeWithText("Смотреть").performClick()
        // The 720p torrent and Lampac's 720p MP4 tie on every tier of the ranking; it keeps the offered order, torrent first.
        awaitPlaying("emberglow-58c301dab40e")
        rule.runOnUiThread { model().openRelease(model().releases.first { it.id == "lampac:${film.mediaId}" }, film) }
        awaitPlaying("lampac:${film.mediaId}")
        assertEquals(720, model().active?.release?.height)
        assertEquals("https://lampac.example/stream/${film.mediaId}/video.mp4", uri())
    }

    @Test
    fun upTo720pWithRussianPlaysLampacsRussianMp4ByItself() {
        val film = catalogTitle("tmdb:movie:910003")
        open(film, ::upTo720p)
        rule.onNodeWithText("Смотреть").performClick()
        awaitPlaying("lampac:${film.mediaId}")
        assertEquals(720, model().active?.release?.height)
    }

    /** Настройки → Качество видео → До 720p. */
    private fun upTo720p() {
        rule.onAllNodesWithText("Настройки").onFirst().performClick()
        rule.waitUntil(20_000) { "Качество видео" in texts() }
        rule.onNodeWithText("Качество видео").performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithText("До 720p").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("До 720p").performClick()
        assertEquals(720, model().maxVideoHeight)
    }
}
