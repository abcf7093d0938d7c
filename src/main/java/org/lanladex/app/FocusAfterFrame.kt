/*
 * Suspends until the next Compose frame, then requests focus.
 */
package org.lanladex.app

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

suspend fun focusAfterFrame(focus: FocusRequester) {
    withFrameNanos { }
    focus.requestFocus()
}
