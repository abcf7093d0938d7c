/*
 * Tests for the functions that match release names and file paths to a title and that read catalog
 * rows. Hand-written names and JSON are placed on either side of each rule, and the test checks
 * the yes-or-no answer or the built value.
 */
package org.lanladex.app

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackDataTest {
    @Test
    fun episodeFileNeedsExactlyOneMatchingTag() {
        // Both the S02E05 and the 2x05 forms are accepted, and a leading directory does not get in
        // the way.
        assertTrue(episodeFile("Show/Show.S02E05.mkv", 2, 5))
        assertTrue(episodeFile("Show.2x05.mkv", 2, 5))
        assertFalse(episodeFile("Show.S02E05.mkv", 2, 6))
        // multi-episode spans and two tags never count
        assertFalse(episodeFile("Show.S02E05-E06.mkv", 2, 5))
        assertFalse(episodeFile("Show.S02E05-06.mkv", 2, 5))
        assertFalse(episodeFile("Show.S02E05.S02E06.mkv", 2, 5))
        // extras are whole words; directories are dropped before matching
        assertFalse(episodeFile("Show.S02E05.samples.mkv", 2, 5))
        // "sampler" passes where "samples" fails, because the extra word must stand whole.
        assertTrue(episodeFile("Show.S02E05.sampler.mkv", 2, 5))
        // A tag that appears only in the directory is not seen once the directory is dropped.
        assertFalse(episodeFile("Show.S02E05/Show.mkv", 2, 5))
    }

    @Test
    fun movieReleaseNamesTheTitleBeforeTheYear() {
        val movie = Media(id = "m:1", title = "Фильм", original = "Film", year = "2020")
        fun fits(title: String) = movieRelease(movie, Release("r", title, "s", setOf("p")))
        assertTrue(fits("Film (2020) 1080p"))
        assertTrue(fits("Фильм / Film 2020 BDRip"))
        assertTrue(fits("Film.Фильм.2020"))
        // The title must come before the year. A leading year, an extra number, or an episode tag
        // between the two rejects the name.
        assertFalse(fits("2020 Film"))
        assertFalse(fits("Film 2 2020"))
        assertFalse(fits("Film S01E01 2020"))
        // Ё in the title still matches Е in the release name.
        assertTrue(movieRelease(Media(id = "m:2", title = "Ёлки", year = "2010"), Release("r", "Елки 2010", "s", setOf("p"))))
        // search names: the title, or the title plus the year
        assertTrue(movie.matchesSearchName("film 2020"))
        assertTrue(movie.matchesSearchName("ФИЛЬМ"))
        assertFalse(movie.matchesSearchName("Film 2021"))
        assertFalse(movie.matchesSearchName("  "))
    }

    @Test
    fun episodeReleaseNeedsSeasonAndSeriesName() {
        val episode = Media(
            id = "local:e1", title = "Show · Pilot", kind = "episode", season = 2, episode = 1,
            seriesTitle = "Show", seriesOriginal = "Шоу", year = "2019",
        )
        fun fits(title: String) = episodeRelease(episode, Release("r", title, "s", setOf("p")))
        // The span S01-S03 includes season 2, so the name fits.
        assertTrue(fits("Show S01-S03 1080p"))
        assertTrue(fits("Шоу / Show 2019 Season 2 WEB-DL"))
        assertFalse(fits("Show S04"))
        // Two season tags are refused even though one of them is S02.
        assertFalse(fits("Show S01 S02"))
        assertFalse(fits("Other Show S02"))
        // The year 2020 differs from the episode's 2019, which rejects an otherwise fitting name.
        assertFalse(fits("Show 2020 S02"))
        assertFalse(episodeRelease(episode.copy(season = null), Release("r", "Show S02", "s", setOf("p"))))
    }

    @Test
    fun catalogReleaseReadsOptionalFields() {
        val row = JSONObject()
            .put("source", "magnet:x").put("id", "r1").put("title", "T")
            .put("providers", JSONArray(listOf("Rutor", " ")))
            .put("seeders", 12).put("size", 1000).put("info_hash", "ABC").put("file_index", 2)
            .put("end_ms", JSONObject.NULL)
            .put("audio_languages", JSONArray(listOf("ru-RU", "ru", "EN-us", "de")))
        // Region tags are dropped and two-letter codes widened: ru-RU and ru both give rus, and
        // EN-us gives eng, while de stays as it is. The blank provider is dropped.
        assertEquals(
            Release(
                id = "r1", title = "T", source = "magnet:x", providers = setOf("Rutor"), seeds = 12, bytes = 1000,
                mappedHash = "ABC", mappedIndex = 2, locatorProvider = "Rutor", audioLanguages = setOf("rus", "eng", "de"),
            ),
            catalogRelease(row),
        )
        // the sole provider is the locator only when there is exactly one
        assertNull(catalogRelease(JSONObject(row.toString()).put("providers", JSONArray(listOf("A", "B"))))!!.locatorProvider)
        // A row whose providers are all blank, whose title is blank, or whose id is null gives no
        // release.
        assertNull(catalogRelease(JSONObject(row.toString()).put("providers", JSONArray(listOf("", " ")))))
        assertNull(catalogRelease(JSONObject(row.toString()).put("title", " ")))
        assertNull(catalogRelease(JSONObject(row.toString()).put("id", JSONObject.NULL)))
    }

    @Test
    fun sourceRankPrefersTheSameSource() {
        // The same source ranks 0 and another file of the same torrent hash ranks 1. A different
        // hash or no source ranks 4, while lift and lampac get 2 and 3 in these cases.
        assertEquals(0, sourceRank("torrent:abc:1", "torrent:abc:1"))
        assertEquals(1, sourceRank("torrent:abc:3", "torrent:abc:1"))
        assertEquals(2, sourceRank("lift:5", "torrent:abc:1"))
        assertEquals(3, sourceRank("lampac:x", null))
        assertEquals(4, sourceRank("torrent:abd:3", "torrent:abc:1"))
        assertEquals(4, sourceRank(null, null))
    }
}
