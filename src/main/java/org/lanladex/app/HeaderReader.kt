/*
 * Serves a file of known size by splitting each opened range between a cached source for the head
 * and tail and a direct media source for the middle. open picks the starting source and bounds the
 * length, read switches to media once the cached part is used up, and close releases whichever
 * source is active.
 */
package org.lanladex.app

import android.net.Uri
import android.util.Log

import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

/**
 * Reads the first MiB of the file and its last 3 MiB through [cached],
 * and everything else straight from [media]. A request that starts inside
 * one of those regions is served from [cached] up to the region's end and
 * then continues from [media] for the rest of the requested range.
 */
internal class HeaderReader(
    private val key: String,
    private val size: Long,
    private val cached: DataSource,
    private val media: DataSource,
) : DataSource {
    private val tail = 3L shl 20
    private lateinit var original: DataSpec
    private var active: DataSource? = null
    private var consumed = 0L
    private var remaining = 0L
    private var regionLength = 0L

    override fun addTransferListener(listener: TransferListener) {
        media.addTransferListener(listener)
        cached.addTransferListener(listener)
    }

    override fun open(dataSpec: DataSpec): Long {
        // Every spec carries the fixed key, so cache lookups match whatever the URI is.
        // Fragmentation is allowed so the cached data can be split into fragments.
        original = dataSpec.buildUpon().setKey(key).setFlags(dataSpec.flags or DataSpec.FLAG_ALLOW_CACHE_FRAGMENTATION).build()
        consumed = 0
        val tailStart = (size - tail).coerceAtLeast(0)
        val unconstrained = (size - dataSpec.position).coerceAtLeast(0)
        remaining = if (dataSpec.length != C.LENGTH_UNSET.toLong()) minOf(dataSpec.length, unconstrained) else unconstrained
        // With a size of 10 MiB and a position of 512 KiB, metadataEnd is 1 MiB, so regionLength
        // is 512 KiB served from cache. A position of 4 MiB gives a metadataEnd equal to the
        // position, so regionLength is 0 and media serves everything.
        val metadataEnd = if (dataSpec.position < 1L shl 20) 1L shl 20 else if (dataSpec.position < tailStart) dataSpec.position else size
        regionLength = (metadataEnd - dataSpec.position).coerceIn(0, remaining)
        Log.d("LanladexPlayback", "range_offset=${dataSpec.position} file_bytes=$size index_range=$regionLength")
        return if (regionLength > 0) {
            active = cached
            cached.open(original.buildUpon().setLength(regionLength).build())
            // Returns the whole remaining length, not just the length of the cached region.
            remaining
        } else if (remaining > 0) {
            active = media
            media.open(original)
        } else remaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining == 0L) return C.RESULT_END_OF_INPUT
        // The switch happens on the first read after the cached region ends. The subrange resumes
        // at the original position plus consumed and covers only the bytes still remaining.
        if (active === cached && consumed == regionLength) {
            cached.close()
            active = media
            media.open(original.subrange(consumed, remaining))
        }
        val result = active!!.read(buffer, offset, length)
        if (result > 0) {
            consumed += result
            remaining -= result
        }
        return result
    }

    override fun getUri(): Uri? = active?.uri ?: if (::original.isInitialized) original.uri else null
    override fun getResponseHeaders(): Map<String, List<String>> = active?.responseHeaders.orEmpty()
    override fun close() {
        try {
            active?.close()
        } finally {
            active = null
        }
    }
}
