package org.lanladex.app

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Holds the update flow's Compose state and routes check and download through one coroutine job on
 * the given scope, so the two never run at once.
 */
class UpdateCoordinator(
    context: Context,
    private val scope: CoroutineScope,
) {
    val installer = Updates(context)
    private val preferences: SharedPreferences =
        context.getSharedPreferences(Updates.PREFS, Context.MODE_PRIVATE)

    var release by mutableStateOf<Updates.Release?>(null)
        private set
    var status by mutableStateOf("")
        private set
    var failed by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        private set
    var prepared by mutableStateOf<File?>(null)
        private set

    /** Прогресс загрузки; null — загрузка не выполняется. */
    val progress = MutableStateFlow<Int?>(null)

    /**
     * Set only after a check's availability query returns, so a failed check leaves the previous
     * time and the next call retries.
     */
    private var lastCheck: Long? = null
    /**
     * Starts at -1 so it differs from any stored push time on the first check, including the
     * default of 0.
     */
    private var lastPush = -1L
    private var work: Job? = null

    init {
        val attempt = preferences.getLong("install_attempt", 0)
        // A stored attempt from 1 through 10771 counts as completed and is removed; a missing key
        // reads as 0 and changes nothing.
        if (attempt in 1L..BuildConfig.VERSION_CODE) {
            status = "Установлена версия 1.7.71."
            preferences.edit().remove("install_attempt").apply()
        }
    }

    fun check(force: Boolean = false) {
        val now = SystemClock.elapsedRealtime()
        // A push time that differs from the one seen at the last check bypasses the six-hour
        // window: lastCheck two hours ago with an unchanged push time returns early, and a newer
        // push time rechecks.
        val pushTime = preferences.getLong(Updates.PUSH_CHECK, 0)
        // Skip if checked less than 6 hours ago and no push arrived since.
        if (!force && pushTime == lastPush && lastCheck?.let { now - it < 6 * 60 * 60_000L } == true) return
        run {
            if (status != "Установлена версия 1.7.71.") {
                status = "Проверяем обновления…"
            }
            val next = withContext(Dispatchers.IO) { installer.available() }
            lastCheck = now
            lastPush = pushTime
            // A changed or vanished release invalidates the prepared file; when both hashes are
            // null they compare equal and the file is kept.
            if (next?.sha256 != release?.sha256) prepared = null
            release = next
            // With no release, an existing installed-version message is kept instead of being
            // replaced.
            status = when {
                next == null && status != "Установлена версия 1.7.71." ->
                    "Установлена последняя версия."
                next == null -> status
                else -> ""
            }
        }
    }

    fun download() {
        val current = release ?: return
        run {
            prepared = null
            status = "Загружаем обновление…"
            progress.value = 0
            // Queries again before downloading, so a release that changed since the check is not
            // downloaded.
            val latest = withContext(Dispatchers.IO) { installer.available() }
            if (latest?.sha256 != current.sha256) {
                prepared = null
                release = latest
                status = "Выпуск изменился. Проверьте обновления снова."
                return@run
            }
            prepared = withContext(Dispatchers.IO) {
                installer.download(latest) { progress.value = it }
            }
            status = "Подтвердите установку в Android."
        }
    }

    fun installationStarted() {
        // The stored code is what init compares at the next start.
        release?.let { preferences.edit().putLong("install_attempt", it.code).apply() }
    }

    fun installationCancelled(message: String) {
        preferences.edit().remove("install_attempt").apply()
        failed = true
        status = message
    }

    /**
     * A call made while a job is active is dropped.
     */
    private fun run(action: suspend () -> Unit) {
        if (work?.isActive == true) return
        work = scope.launch {
            busy = true
            failed = false
            try {
                action()
            } catch (error: CancellationException) {
                // Rethrown so cancelling the scope is not reported as a failed update.
                throw error
            } catch (error: Exception) {
                Log.w("LanladexUpdates", "Update request failed: ${error.javaClass.simpleName}")
                failed = true
                // progress is cleared only in finally, so here it still tells a failed check
                // (null) from a failed download.
                status = if (progress.value == null) "Не удалось проверить обновления."
                else "Не удалось загрузить обновление."
            } finally {
                progress.value = null
                busy = false
            }
        }
    }
}
