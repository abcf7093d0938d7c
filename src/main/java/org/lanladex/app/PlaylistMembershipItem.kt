/*
 * Renders one row of a playlist picker. The item at index is treated as a playlist JSON object.
 * Its "name" labels the row. Its "id" is checked against the memberships set, which picks a check
 * icon and the selected state for playlists already holding the media, or a play-list icon
 * otherwise.
 */
package org.lanladex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.PlaylistPlay
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.json.JSONObject

@Composable
internal fun LazyItemScope.PlaylistMembershipItem(
  index: Int,
  items: List<Any?>,
  scope: kotlinx.coroutines.CoroutineScope,
  createdId: androidx.compose.runtime.MutableState<String?>,
  model: LanladexModel,
  name: androidx.compose.runtime.MutableState<String>,
  media: Media,
  onDismiss: () -> Unit,
  memberships: androidx.compose.runtime.MutableState<Set<String>>,
  saving: androidx.compose.runtime.MutableState<Boolean>,
  error: androidx.compose.runtime.MutableState<String?>,
) {
  // Throws ClassCastException if the item is not a JSONObject.
  val list = items[index] as JSONObject
  val id = list.getString("id")
  // Read on every recomposition, so replacing the memberships set flips the icon and selection.
  val member = memberships.value.contains(id)
  val label = list.getString("name")
  val actionIcon = if (member) Icons.Default.Check else Icons.Outlined.PlaylistPlay
  val actionModifier = Modifier.fillMaxWidth()
  // Clicking a playlist saves the media into it.
  val onClick = remember(scope, createdId, model, name, media, onDismiss, list) {
    PlaylistSaveClick(
      list = list,
      scope = scope,
      saving = saving,
      error = error,
      model = model,
      media = media,
      onDismiss = onDismiss,
      createdId = createdId,
      name = name,
    )
  }
  Action(
    label = label,
    icon = actionIcon,
    modifier = actionModifier,
    selected = member,
    onClick = onClick,
  )
}
