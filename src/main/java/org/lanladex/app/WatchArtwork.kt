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
            .size(128, 160)
            .allowHardware(false)
            .build()
        // Non-success results return null; allowHardware(false) keeps the bitmap readable by
        // getPixels.
        val image = Coil.imageLoader(context).execute(request) as? SuccessResult ?: return null
        val encoded = withContext(Dispatchers.Default) {
            val bitmap = image.drawable.toBitmap()
            // Center-crop to the 128:160 aspect ratio before scaling
            val croppedWidth = minOf(bitmap.width, bitmap.height * 128 / 160).coerceAtLeast(1)
            val croppedHeight = minOf(bitmap.height, bitmap.width * 160 / 128).coerceAtLeast(1)
            val cropped = Bitmap.createBitmap(
                bitmap,
                (bitmap.width - croppedWidth) / 2,
                (bitmap.height - croppedHeight) / 2,
                croppedWidth,
                croppedHeight,
            )
            val scaled = Bitmap.createScaledBitmap(cropped, 128, 160, true)
            val pixels = IntArray(128 * 160)
            scaled.getPixels(pixels, 0, 128, 0, 0, 128, 160)
            Base64.encodeToString(watchPosterTga(pixels), Base64.NO_WRAP)
        }
        posters.put(source, encoded)
        return encoded
    }
}
