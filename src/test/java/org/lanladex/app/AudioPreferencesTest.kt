package org.lanladex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AudioPreferencesTest {
    @Test
    fun languageComesFromTagThenLabel() {
        assertEquals("eng", audioTrackLanguage("en-US", "Rus 1"))
        assertEquals("rus", audioTrackLanguage("ru2", null))
        assertEquals("rus", audioTrackLanguage("und", "Rus 1"))
        assertEquals("eng", audioTrackLanguage(null, "Dub (ENG)"))
        assertNull(audioTrackLanguage("x1y", null))
        assertNull(audioTrackLanguage(null, "Dubbing"))
    }

    @Test
    fun trackNamesDropTechnicalLabelsAndNormaliseStudios() {
        assertNull(audioTrackName("Audio track 2"))
        assertNull(audioTrackName(" rus_2 "))
        assertNull(audioTrackName("7"))
        assertEquals("English", audioTrackName("English"))
        assertEquals("LostFilm", audioTrackName("LostFilm HD"))
        assertEquals("HDRezka Studio", audioTrackName("[Hd-Rezka Studio]"))
        assertEquals("TheLostFilm", audioTrackName("TheLostFilm"))
        // two studios name none
        assertEquals("LostFilm / NewStudio", audioTrackName("LostFilm / NewStudio"))
        assertEquals("x".repeat(100), audioTrackName("x".repeat(150)))
    }

    @Test
    fun liftNamesFollowRenditionNumbers() {
        val names = liftAudioNames(listOf(" Dub ", "Original", "", "Far"), listOf(10, 0, 2, 1000), listOf(true, false))
        assertEquals(mapOf(10 to "Dub"), names)
        assertEquals(emptyMap<Int, String>(), liftAudioNames(listOf("A", "B"), listOf(1), emptyList()))
        assertEquals(emptyMap<Int, String>(), liftAudioNames(listOf("A", "B"), listOf(1, 1), emptyList()))
        assertEquals("Dub", liftAudioName(names, "rus10"))
        assertNull(liftAudioName(names, "rus"))
    }

    @Test
    fun displayNameJoinsTrackLanguageAndLayout() {
        assertEquals("Дорожка 3 · Английский · Стерео", AudioChoice(null, "en", 3).displayName(2))
        assertEquals("LostFilm · 5.1", AudioChoice("LostFilm", "zz", 1).displayName(6))
        assertEquals("X · 3 кан.", AudioChoice("X", null, 1).displayName(3))
        assertEquals("X", AudioChoice("X", null, 1).displayName(0))
    }

    @Test
    fun restoreMatchesLanguageThenNameThenNumber() {
        val tracks = listOf(AudioChoice("Dub", "rus", 1), AudioChoice(null, "rus", 2), AudioChoice("Orig", "eng", 3))
        assertEquals(0, restoreAudioChoice(AudioChoice("dub", "rus", 7), tracks, false))
        assertEquals(2, restoreAudioChoice(AudioChoice(null, "eng", 9), tracks, false))
        assertEquals(1, restoreAudioChoice(AudioChoice(null, "rus", 2), tracks, true))
        assertEquals(-1, restoreAudioChoice(AudioChoice(null, "rus", 2), tracks, false))
        // a named preference never falls back to the number
        assertEquals(-1, restoreAudioChoice(AudioChoice("Missing", "rus", 2), tracks, true))
    }
}
