/*
 * Keeps a streaming cache folder under the app cache directory and passes JSON requests about it
 * to NativeBridge. The memory window is fixed once, at construction, from the device's memory
 * class. open first runs prepareSpace, which may wipe the resume cache and the folder before the
 * stream request is built. diskMode rates free space against reserveMiB, and clean and
 * markFinished act on the same folder path.
 */
package org.lanladex.app

import android.app.ActivityManager
import android.content.Context
import android.os.StatFs
import android.util.Base64
import java.io.File
import java.io.IOException
import org.json.JSONObject

internal class MediaCache(
    context: Context,
    private val resumeCache: TorrentResumeCache
) {
    private val folder = File(context.cacheDir, "lanladex-streams").also { it.mkdirs() }
    /**
     * Low-RAM devices always get 64 MiB. Otherwise a memoryClass of 128 gives 64, 200 gives 128
     * and 300 gives 192.
     */
    private val windowMiB = (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).let { memory ->
        if (memory.isLowRamDevice) 64 else when {
            memory.memoryClass <= 128 -> 64
            memory.memoryClass <= 256 -> 128
            else -> 192
        }
    }
    val reserveMiB = 256L

    fun publicMetainfo(hash: String, provider: String): String? {
        val request = JSONObject()
            .put("cache", folder.path).put("hash", hash).put("metadata_provider", provider)
        return (NativeBridge.invoke(8, request.toString()) as JSONObject).text("torrent")
    }

    fun open(
        release: Release,
        torrent: ByteArray? = null,
        metadataBudgetMs: Long? = null,
        publicMetainfo: String? = null,
        cachedMetadata: Boolean = false
    ): JSONObject {
        NativeBridge.invoke(5)
        val mode = prepareSpace()
        val compact = mode == TorrentDiskMode.COMPACT
        // Resume is used only when space is normal and public metainfo was passed, and only then
        // is index_mib set to RESUME_CACHE_MIB.
        val resume = !compact && publicMetainfo != null
        // Compact mode has already cleared the resume cache inside prepareSpace, so this clears it
        // for the remaining non-resume case.
        if (!resume && !compact) resumeCache.clear()
        val request = JSONObject()
            .put("source", release.source)
            .put("cache", folder.path)
            .put("window_mib", windowMiB)
            .put("reserve_mib", reserveMiB)
            .put("index_mib", if (resume) RESUME_CACHE_MIB else 0)
            .put("compact_cache", compact)
            .put("metadata_budget_ms", metadataBudgetMs)
            .put("public_torrent", publicMetainfo)
            .put("cached_metadata", cachedMetadata)
            .put("mapped_hash", release.mappedHash)
            .put("metadata_provider", release.metadataProvider)
            .put("private_torrent", torrent?.let { Base64.encodeToString(it, Base64.NO_WRAP) })
            .toString()
        // The resume flag is added to the native result so callers can tell how the session was
        // opened.
        return (NativeBridge.invoke(1, request) as JSONObject).put("resume_cache", resume)
    }

    /**
     * The all flag goes to the native side as 1 or 0, and the call returns the byte count it
     * reports.
     */
    fun clean(all: Boolean = false): Long {
        val result = NativeBridge.invoke(6, folder.path, if (all) 1L else 0L) as JSONObject
        return result.getLong("bytes")
    }

    fun markFinished(hash: String) {
        NativeBridge.invoke(
            4,
            JSONObject().put("cache", folder.path).put("hash", hash).toString()
        )
    }

    /** Bytes the stream folder and the resume cache take on disk. */
    fun cacheBytes(): Long = folder.walk().filter { it.isFile }.sumOf { it.length() } + resumeCache.bytes

    fun diskMode(): TorrentDiskMode {
        // A missing folder counts as insufficient space without querying StatFs.
        if (!folder.isDirectory) return TorrentDiskMode.INSUFFICIENT
        return TorrentDiskMode.forSpace(StatFs(folder.path).availableBytes, reserveMiB)
    }

    private fun prepareSpace(): TorrentDiskMode {
        // mkdirs returns false when the folder already exists, so isDirectory is checked again
        // before failing.
        if (!folder.isDirectory && !folder.mkdirs() && !folder.isDirectory) {
            throw IOException("Не удалось открыть кеш видео.")
        }
        val mode = diskMode()
        if (mode == TorrentDiskMode.NORMAL) return mode
        // Any mode other than normal wipes the resume cache and the whole folder, then measures
        // free space again.
        resumeCache.clear()
        clean(true)
        val free = StatFs(folder.path).availableBytes
        val cleaned = TorrentDiskMode.forSpace(free, reserveMiB)
        if (cleaned == TorrentDiskMode.INSUFFICIENT) {
            throw TorrentStorageException(
                "Мало места для кеша раздачи. Свободно ${free / (1024L * 1024L)} МиБ. " +
                    "Выберите онлайн-версию или освободите место."
            )
        }
        return cleaned
    }
}
