/*
 * One single-choice track row of the player's option panel: a full-width Action with a check mark
 * on the selected track, as the release rows show it.
 */
package org.lanladex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun TrackChip(label: String, selected: Boolean, onPicked: () -> Unit) =
    Action(label, if (selected) Icons.Default.Check else null, Modifier.fillMaxWidth(), selected, onPicked)
