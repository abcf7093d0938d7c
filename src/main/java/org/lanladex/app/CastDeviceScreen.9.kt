/*
 * Draws a full-width strip of caller-chosen height with a small pill centred in it, coloured from
 * the passed scheme, so callers set the height and theme while the pill's size stays fixed.
 */
package org.lanladex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Content of the control sheet's handle row: a small rounded bar centred in a full-width row.
@Composable
fun castControlsSheetContent(height: Dp, scheme: ColorScheme) {
    // Drag handle
    Box(
        modifier = Modifier.fillMaxWidth().height(height),
        contentAlignment = Alignment.Center,
    ) {
        // CircleShape rounds the 36 by 4 dp box into a pill with fully round ends, drawn in
        // onSurfaceVariant at half its opacity.
        Box(
            Modifier.size(36.dp, 4.dp).background(scheme.onSurfaceVariant.copy(alpha = 0.5f), CircleShape)
        )
    }
}
