/*
 * Sends a "play" command for a media item to a paired remote device over the WebSocket and records
 * the outcome in view-model state. beginRemotePlay registers a fresh command id with an
 * acknowledgement deferred in pendingRemotePlay, refreshes pairing state when needed, sends the
 * JSON command and waits up to five seconds for that deferred to be completed elsewhere. When
 * tvOnline is explicitly false it may fall back to local playback through
 * selectPlaybackDevice(null) and versions. The finally block reports whether remote playback
 * opened and releases the pending command.
 */
package org.lanladex.app

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.WebSocket
import org.json.JSONObject
import java.io.IOException
import java.util.UUID

class LanladexModel(application: Application) : AndroidViewModel(application) {
    /**
     * Holds the one running play flow; each new launch cancels the previous job first.
     */
    private var detailsJob: Job? = null
    /**
     * Set to thirty seconds past SystemClock.elapsedRealtime once the device accepts a command.
     */
    private var remoteOpeningUntil = 0L
    var socket: WebSocket? = null

    private fun beginRemotePlay(
        media: Media,
        target: String,
        allowLocalPlayback: Boolean,
        deferred: CompletableDeferred<Boolean>? = null,
    ) {
        if (media.localOnly) {
            note = "Сначала привяжите запись к карточке."
            return
        }
        val playProfile = profile ?: return
        // Only one remote play may wait for acknowledgement at a time; a second request is
        // dropped, and on this and the earlier returns the caller's deferred is never completed.
        if (pendingRemotePlay != null) return
        detailsJob?.cancel()
        detailsJob = viewModelScope.launch {
            val commandId = UUID.randomUUID().toString()
            val acknowledgement = CompletableDeferred<Boolean>()
            pendingRemotePlay = commandId to acknowledgement
            var opened = false
            busy = true
            note = playbackPair?.let { "Отправляем на ${it.castDeviceName()}…" }.orEmpty()
            try {
                if (playbackPair == null || !connectedToRemote) {
                    try {
                        updatePairs()
                    } catch (_: IOException) {
                        // A failed refresh leaves the current pairing state in place.
                    }
                }
                // The refresh can suspend, so this stops if the profile changed or another device
                // was selected meanwhile.
                if (profile != playProfile || selectedPairId != null && selectedPairId != target) return@launch
                // tvOnline is nullable: only an explicit false leads to local fallback, while null
                // goes on to the pair check below.
                if (tvOnline == false) {
                    if (!allowLocalPlayback) return@launch
                    selectPlaybackDevice(null)
                    versions(media)
                    return@launch
                }
                val pair = playbackPair
                if (pair == null || !connectedToRemote) {
                    note = "Устройство недоступно. Проверьте его в разделе «Трансляция»."
                    return@launch
                }
                val command = JSONObject()
                    .put("type", "play")
                    .put("pair_id", pair.getString("id"))
                    .put("command_id", commandId)
                    .put("item_id", media.id)
                    .put("title", media.title)
                    .put("profile_id", playProfile)
                // media_id is sent only to pairs that report canonical_play.
                if (pair.optBoolean("canonical_play")) {
                    command.put("media_id", media.mediaId)
                }
                val delivered = if (socket?.send(command.toString()) == true) {
                    // Wait up to five seconds for the device to acknowledge the command;
                    // null means it did not answer in time.
                    withTimeoutOrNull(5_000) { acknowledgement.await() }
                } else false
                if (delivered != true && selectedPairId == target) {
                    // Refresh the pairing state before deciding on local playback.
                    try {
                        updatePairs()
                    } catch (_: IOException) {
                        // Ignored; the checks below use the current state.
                    }
                }
                // Local fallback after a failed send happens only if the refresh still shows the
                // same profile, the same target selected and that device offline.
                if (delivered != true && profile == playProfile && selectedPairId == target && tvOnline == false) {
                    if (!allowLocalPlayback) return@launch
                    selectPlaybackDevice(null)
                    versions(media)
                    return@launch
                }
                // Compares against the id of the pair actually used, so a selection change during
                // the wait discards the result.
                if (profile != playProfile || selectedPairId != pair.getString("id")) return@launch
                when (delivered) {
                    true -> {
                        opened = true
                        note = ""
                        remoteStatus = "На ${pair.castDeviceName()} · ${media.title}"
                        remoteOpeningUntil = SystemClock.elapsedRealtime() + 30_000
                        val artwork = remoteMediaArtwork(media)
                        // Keeps the existing remotePlayback when it already matches this item and
                        // only swaps in the new artwork; otherwise a new one is created.
                        remotePlayback = remotePlayback?.takeIf { matchesRemoteItem(media, it.itemId) }?.copy(media = artwork)
                            ?: RemotePlayback(media.id, artwork)
                        remoteControlsOpen = true
                    }
                    false -> note = "Устройство не приняло команду. Проверьте его в разделе «Трансляция»."
                    null -> note = "Устройство не ответило. Проверьте его в разделе «Трансляция»."
                }
            } finally {
                // Always report the outcome and release the pending command.
                deferred?.complete(opened)
                // Clears the slot only if it still belongs to this command.
                if (pendingRemotePlay?.first == commandId) pendingRemotePlay = null
                // When this job was cancelled by a newer launch, busy is left set because the
                // newer job owns it.
                if (isActive) busy = false
            }
        }
    }

}
