/*
 * Turns raw audio track labels and language tags into display names, and restores a saved track
 * choice. Technical labels are dropped, known studio names are normalised, and language codes come
 * from the tag or the label. Rendition suffixes map to names from a separate list, and
 * restoreAudioChoice matches by language, then name, then number.
 */
package org.lanladex.app

import java.util.Locale

private val technicalName = Regex(
    // Labels that carry only a language code, a generic word or a number.
    "(?i)^(?:(?:rus|ru|eng|en|und|audio(?:\\s*track)?|track|дорожка|" +
        "русск(?:ий|ая)|английск(?:ий|ая))[\\s_:#.-]*\\d*|\\d+)$",
)
/**
 * Each pattern is wrapped so it cannot touch a letter or digit on either side, so "lostfilm"
 * matches in "[LostFilm]" but not inside a longer word.
 */
private val studios = mapOf(
    "LostFilm" to "lost[ ._-]?film",
    "NewStudio" to "new[ ._-]?studio",
    "Кубик в кубе" to "кубик[ ._-]+в[ ._-]+кубе",
    "Кравец" to "кравец|kravec|kravets",
    "HDRezka Studio" to "hd[ ._-]?rezka(?:[ ._-]+studio)?",
    "TVShows" to "tv[ ._-]?shows",
    "Jaskier" to "jaskier",
    "Amedia" to "amedia|амедиа",
).mapValues {
    Regex("(?i)(?<![\\p{L}\\p{N}])(?:${it.value})(?![\\p{L}\\p{N}])")
}

// A two- or three-letter code in parentheses at the end of a label.
private val trailingLanguage = Regex("""\(([A-Za-z]{2,3})\)\s*$""")

/**
 * Returns null when no studio matches and also when two or more do.
 */
fun studioName(text: String) = studios.entries.singleOrNull { it.value.containsMatchIn(text) }?.key

fun audioTrackLanguage(language: String?, label: String?): String? {
    val fromTag = language?.takeIf { it.isNotBlank() && it != "und" }
    val fromLabel = Regex("(?i)^(ru|rus|en|eng)[\\s_:-]*\\d+$")
        .find(label.orEmpty())?.groupValues?.get(1)
        ?: trailingLanguage.find(label.orEmpty())?.groupValues?.get(1)
    // The tag wins over the label. For example, tag "en-US" becomes "en" and tag "ru2" becomes
    // "ru", while anything that is not two or three ASCII letters yields null.
    return (fromTag ?: fromLabel)
        ?.lowercase(Locale.ROOT)?.substringBefore('-')
        ?.trimEnd(Char::isDigit)
        ?.takeIf { it.length in 2..3 && it.all { character -> character in 'a'..'z' } }
        ?.let(::audioCode)
}

/**
 * For example, "Audio track 2" yields null, "LostFilm HD" yields "LostFilm", and other labels are
 * cut to 100 characters.
 */
fun audioTrackName(label: String?) = label?.trim()?.takeIf { it.isNotBlank() && !technicalName.matches(it) }
    ?.let { studioName(it) ?: it.take(100) }

// Captures the trailing rendition number of an HLS name such as "ru2".
private val liftRenditionId = Regex("""(?i)^[a-z]{2,3}(\d{1,3})$""")

/**
 * Maps each rendition number in [order] to the trimmed name at the same position.
 * Mismatched sizes or repeated numbers yield an empty mapping; tracks marked
 * invisible are skipped.
 */
fun liftAudioNames(
    names: List<String>,
    order: List<Int>,
    visible: List<Boolean>,
): Map<Int, String> {
    if (order.size != names.size || order.toSet().size != order.size) return emptyMap()
    return buildMap {
        order.forEachIndexed { position, rendition ->
            val name = names[position].trim()
            // Numbers outside 0..999 and blank names are skipped, and a missing visibility entry
            // counts as visible.
            if (rendition in 0 until 1000 && name.isNotEmpty() &&
                visible.getOrNull(position) != false
            ) put(rendition, name.take(100))
        }
    }
}

/**
 * Finds the name for the rendition number at the end of [hlsName].
 */
fun liftAudioName(names: Map<Int, String>, hlsName: String?): String? {
    // For example, "rus10" gives 10, and a name without a trailing number returns null.
    val identifier = liftRenditionId.matchEntire(hlsName.orEmpty())?.groupValues?.get(1)
        ?.toIntOrNull() ?: return null
    return names[identifier]
}

fun AudioChoice.displayName(channels: Int): String {
    val russian = Locale.forLanguageTag("ru")
    // The language is dropped when Locale cannot name it and echoes the code back.
    val language = this.language
        ?.let { Locale.forLanguageTag(it).getDisplayLanguage(russian) }
        ?.takeUnless { it.equals(this.language, ignoreCase = true) }
        ?.replaceFirstChar { it.titlecase(russian) }
    val track = name ?: "Дорожка $number"
    val layout = when (channels) {
        2 -> "Стерео"
        6 -> "5.1"
        8 -> "7.1"
        in 1..32 -> "$channels кан."
        else -> null
    }
    // For example, a null name, number 3, language "en" and 2 channels give "Дорожка 3 ·
    // Английский · Стерео".
    return listOfNotNull(track, language, layout).joinToString(" · ")
}

// Returns the index of the track matching the preferred choice, or -1.
fun restoreAudioChoice(
    preferred: AudioChoice,
    tracks: List<AudioChoice>,
    sameRelease: Boolean,
): Int {
    // A null preferred language keeps every track as a candidate.
    val candidates = tracks.indices.filter {
        preferred.language == null || tracks[it].language == preferred.language
    }
    preferred.name?.let { name ->
        candidates.filter { tracks[it].name.equals(name, ignoreCase = true) }.singleOrNull()?.let { return it }
    }
    // A language-only preference takes the only track in that language.
    if (preferred.language != null && preferred.name == null) {
        candidates.singleOrNull()?.let { return it }
    }
    // Within the same release an unnamed preference falls back to a unique unnamed track with the same number.
    return candidates.singleOrNull {
        sameRelease && preferred.name == null && tracks[it].name == null &&
            tracks[it].number == preferred.number
    } ?: -1
}
