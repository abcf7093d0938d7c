/*
 * Holds a dragged playlist item's id with its touch and pointer offsets.
 */
package org.lanladex.app

import androidx.compose.ui.geometry.Offset

data class PlaylistDrag(val id: String, val touch: Offset, val pointer: Offset)
