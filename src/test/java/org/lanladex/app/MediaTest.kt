/*
 * Tests for Media: how an item names itself and its parent series, how two items are judged the
 * same, and how json() and Media.parse carry fields across and fill defaults. Each test compares
 * whole values, so a field that either side leaves out shows up as an inequality.
 */
package org.lanladex.app

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MediaTest {
    /**
     * An episode with both a series number and a series mediaId, so the tests can drop one or the
     * other with copy.
     */
    private val episode = Media(
        id = "local:e1", title = "Show · Pilot", kind = "episode", series = 42, season = 1, episode = 2,
        seriesMediaId = "s9", year = "2019",
    )

    @Test
    fun identityAndParentSeries() {
        assertEquals("local:e1", episode.identity)
        // The identity is the id until a mediaId is set; after that it is the mediaId.
        assertEquals("m1", episode.copy(mediaId = "m1").identity)
        // the series number wins over seriesMediaId; the title before " · " names the series
        assertEquals(
            Media(id = "local:tv:42", title = "Show", year = "2019", kind = "tv", mediaId = "s9"),
            episode.parentSeries(),
        )
        // With no series number, the parent takes seriesMediaId as its id.
        assertEquals("s9", episode.copy(series = null).parentSeries()!!.id)
        // A title with no " · " separator gives no series name, so the fixed fallback title is
        // used.
        assertEquals("Сериал", episode.copy(title = "Pilot").parentSeries()!!.title)
        assertNull(episode.copy(series = null, seriesMediaId = null).parentSeries())
        assertNull(episode.copy(kind = "movie").parentSeries())
        // Belonging holds on either the derived local:tv:42 id or the shared mediaId s9. A foreign
        // id alone is not enough.
        assertTrue(episode.belongsToSeries(Media(id = "local:tv:42", title = "Show", kind = "tv")))
        assertTrue(episode.belongsToSeries(Media(id = "tmdb:tv:1", title = "Show", kind = "tv", mediaId = "s9")))
        assertFalse(episode.belongsToSeries(Media(id = "tmdb:tv:1", title = "Show", kind = "tv")))
        assertTrue(Media(id = "a", title = "A").matches(Media(id = "a", title = "B")))
        assertTrue(Media(id = "a", title = "A", mediaId = "m").matches(Media(id = "b", title = "A", mediaId = "m")))
        assertFalse(Media(id = "a", title = "A").matches(Media(id = "b", title = "A")))
    }

    @Test
    fun jsonRoundTripsThroughParse() {
        val media = Media(
            id = "tmdb:5", title = "Film", query = "Film q", year = "2020", overview = "O", poster = "https://p",
            kind = "episode", series = 3, season = 1, episode = 2, original = "Orig", backdrop = "https://b",
            rating = 7.5, genres = listOf("drama", "comedy"), runtime = 90, sourceUrl = "https://s",
            posterCredit = "Credit", posterCreditUrl = "https://c", mediaId = "m5", seriesMediaId = "s3",
            lift = LiftSource(7, 1, 2), seriesTitle = "Show", seriesOriginal = "Шоу",
            categories = listOf("tv-show"), still = "https://st",
        )
        // Going through toString and a fresh JSONObject checks the written form, not just the
        // object in memory.
        assertEquals(media, Media.parse(JSONObject(media.json().toString())))
        // the credit title is written only with its url
        val uncredited = Media(id = "a", title = "A", posterCredit = "Credit")
        assertEquals(uncredited.copy(posterCredit = null), Media.parse(uncredited.json()))
    }

    @Test
    fun parseDefaultsAndReleases() {
        val row = JSONObject().put("source", "magnet:x").put("id", "r1").put("title", "T").put("providers", JSONArray(listOf("P")))
        // The text rating and the blank year are dropped. The releases row that has only an id is
        // skipped, leaving one Release.
        val parsed = Media.parse(
            JSONObject().put("id", "local:tv:7").put("title", "Show").put("rating", "n/a")
                .put("year", " ").put("releases", JSONArray(listOf(row, JSONObject().put("id", "bad"))))
        )
        assertEquals(
            Media(id = "local:tv:7", title = "Show", kind = "tv", catalogReleases = listOf(Release("r1", "T", "magnet:x", setOf("P")))),
            parsed,
        )
        // Catalog releases are read but never written back.
        assertFalse(parsed.json().has("releases"))
        assertEquals("movie", Media.parse(JSONObject().put("id", "local:x").put("title", "A")).kind)
    }
}
