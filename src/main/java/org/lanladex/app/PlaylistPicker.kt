/*
 * The card's "add to playlist" dialog: the profile's playlists from the model's library as
 * PlaylistMembershipItem rows (a check on those that already hold the title, from
 * playlistMembership; a failed check offers a retry), and a name field whose create icon saves the
 * title into a new playlist. Rows and the icon both go through savePlaylist, which closes the
 * dialog on success and shows a failure under the field.
 */
package org.lanladex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.IOException

@Composable
internal fun PlaylistPicker(model: LanladexModel, media: Media, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val memberships = remember { mutableStateOf(emptySet<String>()) }
    val checkFailed = remember { mutableStateOf(false) }
    val check = remember { mutableIntStateOf(0) }
    val name = remember { mutableStateOf("") }
    val createdId = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(check.intValue) {
        checkFailed.value = false
        try {
            memberships.value = model.playlistMembership(media)
        } catch (_: IOException) {
            checkFailed.value = true
        }
    }
    val playlists = array(model.library.optJSONArray("playlists"))
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("В плейлист") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                LazyColumn(Modifier.heightIn(max = 280.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(playlists.size) { index ->
                        PlaylistMembershipItem(index, playlists, scope, createdId, model, name, media, onDismiss, memberships, saving, error)
                    }
                }
                if (checkFailed.value) TextButton(onClick = { check.intValue++ }, content = retryPlaylistCheckButtonText)
                OutlinedTextField(
                    name.value,
                    { name.value = it },
                    Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = playlistNameText,
                    trailingIcon = {
                        IconButton(
                            onClick = { savePlaylist(scope, saving, error, model, media, onDismiss, createdId, name, null) },
                            enabled = name.value.isNotBlank() && !saving.value,
                            content = createPlaylistIcon,
                        )
                    },
                )
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss, content = cancelButtonText) },
    )
}
