/*
 * The app's generic pick or command row: an optional icon and a label in a focusable, clickable
 * row painted like SettingsRow (secondaryContainer under focus, a primary outline). Selected rows
 * keep a container fill and a primary label. The row wraps its content; callers that list rows pass
 * Modifier.fillMaxWidth(), and buttons beside weighted content stay their own size.
 */
package org.lanladex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

@Composable
internal fun Action(
    label: String,
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val focused = remember { mutableStateOf(false) }
    // Same order as SettingsRow: clip, focus flag, paint, then the click target and inner padding.
    Row(
        modifier
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(10.dp))
            .onFocusChanged { focused.value = it.isFocused }
            .focusPaint(
                focused.value, 10.dp, colors.primary,
                fill = if (selected) colors.secondaryContainer else colors.surfaceVariant,
                focusFill = colors.secondaryContainer,
            )
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        icon?.let { Icon(it, null, Modifier.size(22.dp), tint = colors.primary) }
        Text(
            label,
            color = if (selected) colors.primary else colors.onSurface,
            style = MaterialTheme.typography.titleSmall
        )
    }
}

/**
 * Action in its compiled form, as the hand-expanded lazy items (FileItemContent, SeasonItemContent)
 * call it: a composable lambda compiles to a (Composer, Int) function, so it runs on the caller's
 * composer. A null modifier means the default one; the fifth argument (always null there) and the
 * changed/default masks of the compiled call are not needed, since the lambda tracks its own.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER", "CAST_NEVER_SUCCEEDS")
internal fun Action(
    label: String, icon: ImageVector?, modifier: Modifier?, selected: Boolean, unused: Any?,
    onClick: () -> Unit, composer: Composer, changed: Int, default: Int,
) {
    val content: @Composable () -> Unit = { Action(label, icon, modifier ?: Modifier, selected, onClick) }
    (content as (Composer, Int) -> Unit)(composer, 0)
}
