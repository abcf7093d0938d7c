/*
 * Wraps one playlist row's JSON object and the dialog's state holders as a no-argument click
 * handler. Invoking it forwards everything to savePlaylist, with the playlist id read from the
 * JSON.
 */
package org.lanladex.app

import java.io.IOException
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class PlaylistSaveClick(
  private val list: JSONObject,
  private val scope: kotlinx.coroutines.CoroutineScope,
  private val saving: androidx.compose.runtime.MutableState<Boolean>,
  private val error: androidx.compose.runtime.MutableState<String?>,
  private val model: LanladexModel,
  private val media: Media,
  private val onDismiss: () -> Unit,
  private val createdId: androidx.compose.runtime.MutableState<String?>,
  private val name: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
  /**
   * The "id" lookup happens at each click, not at construction, and throws JSONException if the
   * key is absent.
   */
  override fun invoke() = savePlaylist(
    scope = scope,
    saving = saving,
    error = error,
    model = model,
    media = media,
    onDismiss = onDismiss,
    createdId = createdId,
    name = name,
    playlistId = list.getString("id"),
  )
}

/**
 * Adds media to the playlist, or, with no playlistId, to a new playlist named by the dialog's name
 * field; a playlist created by an earlier failed attempt is reused through createdId. Saving blocks
 * repeated clicks, a failure is shown through error, and success closes the dialog.
 */
internal fun savePlaylist(
  scope: kotlinx.coroutines.CoroutineScope,
  saving: androidx.compose.runtime.MutableState<Boolean>,
  error: androidx.compose.runtime.MutableState<String?>,
  model: LanladexModel,
  media: Media,
  onDismiss: () -> Unit,
  createdId: androidx.compose.runtime.MutableState<String?>,
  name: androidx.compose.runtime.MutableState<String>,
  playlistId: String?,
) {
  if (saving.value) return
  saving.value = true
  error.value = null
  scope.launch {
    try {
      val id = playlistId ?: createdId.value ?: model.createPlaylist(name.value.trim()).also { createdId.value = it }
      model.addToPlaylist(id, media)
      onDismiss()
    } catch (failure: IOException) {
      error.value = failure.message ?: "Не удалось сохранить в плейлист."
    } finally {
      saving.value = false
    }
  }
}
