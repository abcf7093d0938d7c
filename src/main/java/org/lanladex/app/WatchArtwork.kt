/*
 * Turns a media item's poster into a base64 string of a 128 by 160 image encoded by
 * watchPosterTga. The source comes from the poster field or is built from mediaId. The image is
 * fetched through Coil's shared loader, then cropped and scaled off the main thread. Results are
 * cached by source URL.
 */
package org.lanladex.app

import android.content.Context
import android.util.Base64
import android.util.LruCache
import androidx.core.graphics.drawable.toBitmap
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.graphics.Bitmap
import kotlin.ranges.coerceAtLeast

class WatchArtwork(private val context: Context) {
    /**
     * Keeps at most eight encoded posters, evicting the least recently used; failed loads are
     * never stored, so they are retried next time.
     */
    private val posters = LruCache<String, String>(8)

    suspend fun load(media: Media): String? {
        val source = media.poster
            ?: media.mediaId?.let { "https://catalog.example/v1/catalog/poster/$it" }
            ?: return null
        if (!source.startsWith("https://") && !source.startsWith("https://catalog.example/")) return null
        posters.get(source)?.let { return it }

        val request = ImageRequest.Builder(context)
            .data(source)
            .size(POSTER_WIDTH, POSTER_HEIGHT)
            .allowHardware(false)
            .build()
        // Non-success results return null; allowHardware(false) keeps the bitmap readable by
        // getPixels.
        val image = Coil.imageLoader(context).execute(request) as? SuccessResult ?: return null
        val encoded = withContext(Dispatchers.Default) {
            val bitmap = image.drawable.toBitmap()
            // Center-crop to the 128:160 aspect ratio before scaling
            val croppedWidth = minOf(bitmap.width, bitmap.height * POSTER_WIDTH / POSTER_HEIGHT).coerceAtLeast(1)
            val croppedHeight = minOf(bitmap.height, bitmap.width * POSTER_HEIGHT / POSTER_WIDTH).coerceAtLeast(1)
            val cropped = Bitmap.createBitmap(
                bitmap,
                (bitmap.width - croppedWidth) / 2,
                (bitmap.height - croppedHeight) / 2,
                croppedWidth,
                croppedHeight,
            )
            val scaled = Bitmap.createScaledBitmap(cropped, POSTER_WIDTH, POSTER_HEIGHT, true)
            val pixels = IntArray(POSTER_WIDTH * POSTER_HEIGHT)
            scaled.getPixels(pixels, 0, POSTER_WIDTH, 0, 0, POSTER_WIDTH, POSTER_HEIGHT)
            Base64.encodeToString(watchPosterTga(pixels), Base64.NO_WRAP)
        }
        posters.put(source, encoded)
        return encoded
    }
}

/*
 * Converts a 128x160 array of packed RGB colours into an 8-bit colour-mapped TGA image made of a
 * fixed header, a 256-entry palette starting at byte 64, and then one palette index per pixel.
 * Each pixel is dithered with a 4x4 ordered matrix and reduced to a 3-3-2 bit index that lines up
 * with how the palette is built.
 */
private const val POSTER_WIDTH = 128
private const val POSTER_HEIGHT = 160
private const val PALETTE_OFFSET = 64
/**
 * Pixel indices follow the palette directly: 64 + 256 entries × 4 bytes = 1088.
 */
private const val PIXEL_OFFSET = PALETTE_OFFSET + 256 * 4
// 4x4 ordered-dither (Bayer) matrix
private val dither = intArrayOf(0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5)

/**
 * Adds the dither, clamps to 0..255, then scales to 0..max with rounding; e.g. value 200, max 7,
 * dither 0 gives (1400 + 127) / 255 = 5.
 */
private fun quantize(value: Int, max: Int, dither: Int) = ((value + dither).coerceIn(0, 255) * max + 127) / 255

fun watchPosterTga(pixels: IntArray): ByteArray {
    // Any other length throws IllegalArgumentException, because the header fixes the size.
    require(pixels.size == POSTER_WIDTH * POSTER_HEIGHT)
    val bytes = ByteArray(PIXEL_OFFSET + pixels.size)
    // TGA header: 46-byte image id, 256-entry 32-bit colour map, 8-bit colour-mapped image
    mapOf(
        0 to 46,
        1 to 1,
        2 to 1,
        6 to 1,
        7 to 32,
        12 to (POSTER_WIDTH and 255),
        14 to (POSTER_HEIGHT and 255),
        16 to 8,
        17 to 32,
        18 to 'S'.code,
        19 to 'O'.code,
        20 to 'M'.code,
        21 to 'H'.code,
        22 to POSTER_WIDTH,
    ).forEach { (index, value) -> bytes[index] = value.toByte() }
    // Palette entries for 3-3-2 colour indices, stored as B, G, R, A
    repeat(256) { index ->
        val at = PALETTE_OFFSET + index * 4
        // Index bits are rrrgggbb: blue takes bits 0-1 scaled from 0..3, green bits 2-4 and red
        // bits 5-7 scaled from 0..7; e.g. index 255 gives 255, 255, 255.
        bytes[at] = ((index and 3) * 255 / 3).toByte()
        bytes[at + 1] = ((index shr 2 and 7) * 255 / 7).toByte()
        bytes[at + 2] = ((index shr 5) * 255 / 7).toByte()
        bytes[at + 3] = 255.toByte()
    }
    pixels.forEachIndexed { pixel, color ->
        val offset = dither[(pixel / POSTER_WIDTH and 3) shl 2 or (pixel and 3)] - 8
        val r = quantize(color shr 16 and 255, 7, offset shl 1)
        val g = quantize(color shr 8 and 255, 7, offset shl 1)
        // Blue's offset is doubled again to match its coarser step of four levels.
        val b = quantize(color and 255, 3, offset shl 2)
        // r and g fit in 0..7 and b in 0..3, so the packed index always fits in one byte.
        bytes[PIXEL_OFFSET + pixel] = (r shl 5 or (g shl 2) or b).toByte()
    }
    return bytes
}
