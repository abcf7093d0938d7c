/*
 * Wraps one playlist row's JSON object and the dialog's state holders as a no-argument click
 * handler. Invoking it forwards everything to savePlaylist, with the playlist id read from the
 * JSON.
 */
package org.lanladex.app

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
