package org.lanladex.app

import androidx.compose.ui.graphics.vector.ImageVector

/** One destination: its screen, what it is called, how it looks, and
 * whether it is enabled. */
internal data class Destination(
    val screen: Screen,
    val title: String,
    val icon: ImageVector,
    val enabled: Boolean = true,
)
