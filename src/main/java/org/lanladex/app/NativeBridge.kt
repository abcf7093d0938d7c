/*
 * Loads the native library when the object is first used and sends every native operation through
 * one JSON-returning call. invoke passes an opcode, a string and a number, then returns the
 * response's data field or turns its error code into a user-facing exception.
 */
package org.lanladex.app

import android.content.Context
import java.io.IOException
import org.json.JSONObject

object NativeBridge {
    init {
        System.loadLibrary("lanladex_android")
    }

    external fun initializeTrust(context: Context)

    private external fun call(op: Int, argument: String, number: Long): String

    fun invoke(op: Int, argument: String = "", number: Long = 0): Any? {
        val response = JSONObject(call(op, argument, number))
        // When text gives null for error, the call succeeded, and an absent data field yields
        // null. Storage codes raise TorrentStorageException, piece_cache with the extra true flag,
        // and unknown codes fall to a generic IOException.
        when (response.text("error")) {
            null -> return response.opt("data")
            "storage" -> throw TorrentStorageException(
                "Мало места для кеша раздачи. Освободите место или выберите онлайн-версию.",
            )
            "piece_cache" -> throw TorrentStorageException(
                "Раздача использует слишком крупные части для доступного кеша. Выберите другую видеодорожку.",
                true,
            )
            "torrent" -> throw IOException("Не удалось запустить движок раздач.")
            "metadata" -> throw IOException("Раздача недоступна. Выберите другую версию.")
            "file" -> throw IOException("Не найдено видео в этой раздаче.")
            "search" -> throw IOException("Источник временно недоступен.")
            "source" -> throw IOException("Не удалось открыть формат раздачи.")
            "private" -> throw IOException("Не удалось открыть формат раздачи.")
            "stream" -> throw IOException("Не удалось открыть видеопоток.")
            else -> throw IOException("Не удалось запустить воспроизведение.")
        }
    }
}
