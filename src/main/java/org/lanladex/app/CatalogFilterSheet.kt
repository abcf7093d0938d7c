/*
 * Shows a modal bottom sheet where the user picks a catalog sort order and an optional genre, and
 * reports the choice only when Apply is pressed. CatalogFilterSheet keeps a draft copy of both
 * values in saveable state, and every FilterOption tap changes only that draft. Dismissing the
 * sheet calls onDismiss and drops the draft, while Apply passes the draft genre id (null meaning
 * all genres) and the newest flag to onApply. FilterLabel and FilterOption give the headings and
 * the radio-style tiles their shared look and accessibility semantics.
 */
package org.lanladex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun CatalogFilterSheet(
    genres: List<CatalogCategory>,
    selectedGenre: String?,
    newest: Boolean,
    onDismiss: () -> Unit,
    onApply: (String?, Boolean) -> Unit,
) {
    // Keying rememberSaveable on the incoming value resets the draft whenever the caller passes a
    // different selection, so a reopened or recomposed sheet starts from the applied filter rather
    // than from a stale draft.
    var pendingGenre by rememberSaveable(selectedGenre) { mutableStateOf(selectedGenre) }
    var pendingNewest by rememberSaveable(newest) { mutableStateOf(newest) }
    val scheme = MaterialTheme.colorScheme

    // Skipping the partially expanded state opens the sheet at full height, so the Apply button is
    // reachable without dragging.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = scheme.surface,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Фильтры",
                    modifier = Modifier
                        .weight(1f)
                        .semantics { heading() },
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                // Reset clears only the draft, and Apply still has to be pressed. It is enabled
                // only while the draft differs from the defaults of no genre and default sort.
                TextButton(
                    onClick = {
                        pendingGenre = null
                        pendingNewest = false
                    },
                    enabled = pendingGenre != null || pendingNewest,
                ) {
                    Text("Сбросить")
                }
            }

            // The weight makes this scrolling area take the height left in the sheet, so a long
            // genre list scrolls while the divider and Apply button stay visible below it.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(top = 10.dp, bottom = 14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                    // Narrow screens and large font scales get one option per row.
                    val maxPerRow = if (maxWidth < 300.dp || LocalDensity.current.fontScale >= 1.3f) {
                        1
                    } else {
                        2
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        FilterLabel("Сортировка")
                        FlowRow(
                            modifier = Modifier
                                .fillMaxWidth()
                                .selectableGroup(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            maxItemsInEachRow = maxPerRow,
                        ) {
                            // The two sort options are mutually exclusive because both read the
                            // one pendingNewest flag, so exactly one is always shown as selected.
                            FilterOption(
                                "По умолчанию",
                                selected = !pendingNewest,
                                modifier = Modifier.weight(1f),
                            ) { pendingNewest = false }
                            FilterOption(
                                "Сначала новые",
                                selected = pendingNewest,
                                modifier = Modifier.weight(1f),
                            ) { pendingNewest = true }
                        }
                        // With an empty genre list the genre section is hidden, but pendingGenre
                        // keeps its value and is still passed to onApply.
                        if (genres.isNotEmpty()) {
                            Spacer(Modifier.height(6.dp))
                            FilterLabel("Жанр")
                            // The selectableGroup sits on this outer column so that All genres and
                            // every genre tile form one radio group for accessibility services.
                            Column(
                                modifier = Modifier.selectableGroup(),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                FilterOption(
                                    "Все жанры",
                                    selected = pendingGenre == null,
                                    modifier = Modifier.fillMaxWidth(),
                                ) { pendingGenre = null }
                                FlowRow(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalArrangement = Arrangement.spacedBy(6.dp),
                                    maxItemsInEachRow = maxPerRow,
                                ) {
                                    // Selection matches on category.id. If the current genre id is
                                    // not in the list, no tile and not All genres is highlighted
                                    // either.
                                    genres.forEach { category ->
                                        FilterOption(
                                            category.label,
                                            selected = pendingGenre == category.id,
                                            modifier = Modifier.weight(1f),
                                        ) { pendingGenre = category.id }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            HorizontalDivider(color = scheme.onSurface.copy(alpha = 0.10f))
            // The 48dp minimum height keeps the button at the standard touch-target size even with
            // small text.
            Button(
                onClick = { onApply(pendingGenre, pendingNewest) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp)
                    .heightIn(min = 48.dp),
                shape = RoundedCornerShape(12.dp),
            ) {
                Text("Применить")
            }
        }
    }
}

@Composable
private fun FilterLabel(label: String) {
    // Marked as a heading so screen readers can jump between the sort and genre sections.
    Text(
        label,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.semantics { heading() },
    )
}

@Composable
private fun FilterOption(
    label: String,
    selected: Boolean,
    modifier: Modifier,
    onSelect: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // Modifier order matters here: clipping before background rounds the fill and the ripple, and
    // padding after selectable keeps the whole tile, padding included, clickable. The caller's
    // modifier comes first so its weight or width applies to the outer box.
    Row(
        modifier = modifier
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) scheme.secondaryContainer else scheme.surfaceVariant)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onSelect)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            label,
            color = if (selected) scheme.onSurface else scheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.weight(1f),
        )
        // The fixed 16dp box reserves room for the check even when it is absent, so the label
        // width does not change when the selection toggles.
        Box(modifier = Modifier.size(16.dp)) {
            if (selected) {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = null,
                    tint = scheme.primary,
                )
            }
        }
    }
}
