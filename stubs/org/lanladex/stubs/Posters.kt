/*
 * Stands in for the image host https://catalog.example: the watch's poster path
 * /v1/catalog/poster/{mediaId} and the poster, backdrop and still URLs of stubs/catalog.json
 * (/images/{mediaId}/{poster|backdrop|still}.png). Each image is a plain PNG of one colour, made in
 * code: a different hue per title (its place in the catalogue), episodes in their series' hue with a
 * brightness of their own. Nothing is drawn beyond the colour.
 */
package org.lanladex.stubs

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

class Posters(private val catalog: Catalog) {
    private val sizes = mapOf("poster" to (200 to 300), "backdrop" to (320 to 180), "still" to (320 to 180))

    fun handle(call: StubRequest): MockResponse {
        if (call.method != "GET" && call.method != "HEAD") return failure(405, "${call.method} is not served")
        val s = call.segments
        val (key, shape) = when {
            call.matches("v1", "catalog", "poster", "*") -> s[3] to "poster"
            call.matches("images", "*", "*") && s[2].removeSuffix(".png") in sizes && s[2].endsWith(".png") -> s[1] to s[2].removeSuffix(".png")
            else -> return failure(404, "no such image: ${call.path}")
        }
        val rgb = colour(key) ?: return failure(404, "no such title: $key")
        val (width, height) = sizes.getValue(shape)
        return MockResponse().setHeader("Content-Type", "image/png")
            .setHeader("Cache-Control", "public, max-age=86400")
            .setBody(Buffer().write(png(width, height, rgb)))
    }

    /** The title's hue spread by the golden ratio over its place; an episode darkens it by its number. */
    private fun colour(key: String): Int? {
        val index = catalog.titles.indexOfFirst { it.optString("media_id") == key || it.optString("id") == key }
        if (index >= 0) return hue(index, 0.85f)
        val (series, episode) = catalog.episodes.firstOrNull { (_, episode) ->
            episode.optString("media_id") == key || episode.optString("id") == key
        } ?: return null
        val place = catalog.episodes.filter { it.first === series }.indexOfFirst { it.second === episode }
        return hue(catalog.titles.indexOf(series), 0.95f - 0.07f * (place % 8))
    }

    /** HSB to RGB with saturation 0.65 (written out, so no AWT class is loaded). */
    private fun hue(index: Int, brightness: Float): Int {
        val h = (index * 0.618034f) % 1f * 6f
        val sector = h.toInt()
        val f = h - sector
        val p = brightness * (1 - 0.65f)
        val q = brightness * (1 - 0.65f * f)
        val t = brightness * (1 - 0.65f * (1 - f))
        val (r, g, b) = when (sector) {
            0 -> Triple(brightness, t, p)
            1 -> Triple(q, brightness, p)
            2 -> Triple(p, brightness, t)
            3 -> Triple(p, q, brightness)
            4 -> Triple(t, p, brightness)
            else -> Triple(brightness, p, q)
        }
        return ((r * 255 + 0.5f).toInt() shl 16) or ((g * 255 + 0.5f).toInt() shl 8) or (b * 255 + 0.5f).toInt()
    }

    /** A truecolour PNG of one colour: signature, IHDR, one zlib IDAT of unfiltered rows, IEND. */
    private fun png(width: Int, height: Int, rgb: Int): ByteArray {
        val row = ByteArray(1 + width * 3)
        for (x in 0 until width) {
            row[1 + x * 3] = (rgb shr 16).toByte()
            row[2 + x * 3] = (rgb shr 8).toByte()
            row[3 + x * 3] = rgb.toByte()
        }
        val pixels = ByteArrayOutputStream()
        DeflaterOutputStream(pixels).use { zip -> repeat(height) { zip.write(row) } }
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        data.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        val header = ByteArrayOutputStream().also {
            DataOutputStream(it).apply { writeInt(width); writeInt(height); write(byteArrayOf(8, 2, 0, 0, 0)) }
        }
        chunk(data, "IHDR", header.toByteArray())
        chunk(data, "IDAT", pixels.toByteArray())
        chunk(data, "IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun chunk(out: DataOutputStream, type: String, body: ByteArray) {
        val name = type.toByteArray(Charsets.US_ASCII)
        out.writeInt(body.size)
        out.write(name)
        out.write(body)
        out.writeInt(CRC32().apply { update(name); update(body) }.value.toInt())
    }
}
