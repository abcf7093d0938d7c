/*
 * Turns the server's asset list for a media id into Release entries, and returns an empty list
 * when the request fails with IOException.
 */
package org.lanladex.app

import java.io.IOException

internal suspend fun LanladexModel.copies(id: String): List<Release> = try {
    array(accounts.call("/v1/media/$id/assets")).mapNotNull { item ->
        // Server copies are only offered when the device supports h264.
        if (!codecs.split(',').contains("h264")) return@mapNotNull null
        // Only ids made of exactly 36 lowercase hex digits or hyphens are kept; other items are
        // dropped.
        val fileId = text(item, "id")?.takeIf { Regex("[a-f0-9-]{36}").matches(it) }
            ?: return@mapNotNull null
        // The file id also serves as the release's media reference.
        Release(
            fileId,
            "Серверная копия",
            "",
            setOf("Vokko"),
            bytes = number(item, "bytes"),
            editionId = text(item, "edition_id"),
            editionLabel = text(item, "edition_label"),
            assetId = fileId,
            durationMs = number(item, "duration_ms"),
            height = number(item, "height")?.toInt(),
            audioLanguages = audioLanguages(item),
        )
    }
} catch (e: IOException) {
    emptyList()
}
