/*
 * Resets the cast mini bar's shared drag offset back to zero.
 */
package org.lanladex.app

import androidx.compose.runtime.MutableFloatState

private suspend fun castMiniBarDragReset(drag: MutableFloatState) {
    drag.floatValue = 0f
}
