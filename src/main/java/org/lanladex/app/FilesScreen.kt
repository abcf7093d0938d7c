/*
 * The release's file list (Screen.FILES) while a release opens: the release title, the model's note
 * (a movie torrent of several files asks "Выберите видеофайл фильма."), and one FileItemContent row
 * per file, whose click plays that file (chooseFile). The edition-change prompt shows over it.
 */
package org.lanladex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun Files(model: LanladexModel) {
    val colors = MaterialTheme.colorScheme
    val files = model.files
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Text(model.selectedRelease?.title ?: "Файлы", style = MaterialTheme.typography.headlineSmall, color = colors.onBackground)
        }
        if (model.note.isNotEmpty()) item { Text(model.note, color = colors.onSurfaceVariant) }
        items(files.size) { index -> FileItemContent(files, model)(this, index, currentComposer, 0) }
    }
    EditionPrompt(model)
}

/**
 * Asks, when the saved position belongs to another edition, whether to play the chosen one from
 * the start or from the same position; dismissing declines (chooseEdition(null) closes playback).
 */
@Composable
internal fun EditionPrompt(model: LanladexModel) {
    val prompt = model.editionPrompt ?: return
    AlertDialog(
        onDismissRequest = { model.chooseEdition(null) },
        title = otherEditionText,
        text = { Text(prompt) },
        confirmButton = { TextButton({ model.chooseEdition(true) }, content = fromStartButtonText) },
        dismissButton = { TextButton({ model.chooseEdition(false) }, content = samePositionButtonText) },
    )
}
