/*
 * Links the history record chosen for linking to a media card on the server, then reloads history.
 * The flow first waits for unsent edits to be flushed. A local-only record gets a new playback
 * session with its progress copied in. A server record is linked by revision. Both paths then read
 * server progress and save checkpoints under a shared mutex.
 */
package org.lanladex.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class LanladexModel(application: Application, internal val accounts: Accounts) : AndroidViewModel(application) {
    /**
     * Lets only one checkpointTask run at a time across concurrent link operations.
     */
    private val checkpoints = Mutex()

    /** Привязывает выбранную запись истории к карточке медиа и обновляет историю. */
    fun linkHistory(media: Media) = work {
        val history = linkingHistory ?: return@work
        val profile = profile ?: return@work
        val mediaId = media.mediaId ?: return@work
        // Дождаться отправки несохранённых изменений записи.
        if (history.pending || history.revision == null) flushPending().join()
        val latest = history.revision
        if (history.media.localOnly) {
            // Локальная запись: создать сеанс воспроизведения и перенести в него прогресс.
            val created = accounts.call(
                "/v1/profiles/$profile/playback-sessions", "POST",
                JSONObject()
                    .put("item_id", mediaId)
                    .put("title", media.title)
                    .put("expected_revision", 0),
            ) as JSONObject
            // Copies the local progress into the newly created session, passing 0L as the third
            // argument of body.
            accounts.call(
                "/v1/profiles/$profile/progress/$mediaId",
                "PUT",
                body(history, created.getString("session_id"), 0L),
            )
        } else {
            // If revisionTask returns a result that is still pending, it is treated like no
            // result, so checkNotNull throws.
            val revision = if (history.pending || latest == null) {
                val finalized = withContext(Dispatchers.IO) {
                    revisionTask(profile, history)
                }?.takeUnless { it.pending }
                checkNotNull(finalized?.revision) { "Запись ещё не синхронизирована." }
            } else latest
            accounts.call(
                "/v1/profiles/$profile/history/${history.media.id}/link",
                "PUT",
                JSONObject().put("revision", revision).put("media_id", mediaId),
            )
        }
        val server = accounts.call("/v1/profiles/$profile/progress/$mediaId") as JSONObject
        // Контрольные точки сохраняются под общим замком.
        checkpoints.withLock {
            withContext(Dispatchers.IO) {
                checkpointTask(profile, media, server, history)
            }
        }
        // The profile may have changed while this coroutine was suspended; in that case the old
        // result is not applied to the new profile's state.
        if (this@LanladexModel.profile == profile) {
            linkingHistory = null
            refreshHistory()
            note = "Запись привязана к карточке."
        }
    }

}
