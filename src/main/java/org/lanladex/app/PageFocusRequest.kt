package org.lanladex.app

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

// Requests focus once the next frame has been produced.
suspend fun requestFocusNextFrame(focus: FocusRequester) { withFrameNanos {}; focus.requestFocus() }
