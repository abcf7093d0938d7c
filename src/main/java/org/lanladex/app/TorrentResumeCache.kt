/*
 * Keeps the head and tail of torrent video files on disk, at most RESUME_CACHE_MIB in all, so a
 * resumed public torrent reads its index parts from disk while the engine fetches the rest.
 * Entries are keyed by info hash and file index. factory builds the data source that reads through
 * HeaderReader: the cached head and tail, filled from the engine's stream on first read, and the
 * middle straight from the stream. One cache folder serves the whole process, because SimpleCache
 * allows a single instance per folder; release closes it and the next use opens it again.
 */
package org.lanladex.app

import android.content.Context
import android.os.StatFs
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

class TorrentResumeCache(context: Context) {
    private val context = context.applicationContext
    private val folder = File(context.cacheDir, "lanladex-resume")

    private fun cache(): SimpleCache = synchronized(TorrentResumeCache) {
        shared ?: SimpleCache(
            folder,
            LeastRecentlyUsedCacheEvictor(RESUME_CACHE_MIB * 1024L * 1024L),
            StandaloneDatabaseProvider(context),
        ).also { shared = it }
    }

    /** Bytes the cached heads and tails take on disk. */
    val bytes: Long get() = cache().cacheSpace

    /**
     * Throws IllegalStateException when the disk lacks room for the engine's reserve plus this
     * cache, so the caller streams without it.
     */
    fun factory(hash: String, file: VideoFile, reserveMiB: Long): DataSource.Factory {
        folder.mkdirs()
        check(StatFs(folder.path).availableBytes >= (reserveMiB + RESUME_CACHE_MIB) * 1024L * 1024L) {
            "Мало места для кеша возобновления."
        }
        val cache = cache()
        val stream = DefaultHttpDataSource.Factory()
        val cached = CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(stream)
        return DataSource.Factory {
            HeaderReader(key(hash, file.index), file.bytes, cached.createDataSource(), stream.createDataSource())
        }
    }

    fun contains(hash: String, index: Int): Boolean = cache().getCachedSpans(key(hash, index)).isNotEmpty()

    fun remove(hash: String, file: VideoFile) {
        cache().removeResource(key(hash, file.index))
    }

    fun clear() {
        val cache = cache()
        cache.keys.toList().forEach(cache::removeResource)
    }

    fun release() {
        synchronized(TorrentResumeCache) {
            shared?.release()
            shared = null
        }
    }

    private fun key(hash: String, index: Int) = "${hash.lowercase()}:$index"

    private companion object {
        var shared: SimpleCache? = null
    }
}
