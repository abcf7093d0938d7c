/*
 * Calls open only once a negative drag reaches the threshold's magnitude.
 */
package org.lanladex.app

import androidx.compose.runtime.MutableFloatState

private suspend fun castMiniBarSwipeOpen(swipeThreshold: Float, open: () -> Unit, drag: MutableFloatState) {
    // With a threshold of 40, a drag of -40 opens and -39 does not.
    if (drag.floatValue <= -swipeThreshold) {
        open()
    }
}
