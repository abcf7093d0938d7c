/*
 * Pulls focus back into a page after it slips away. The caller keeps the hasFocus and hadFocus
 * holders across calls. A call made while focused only records that focus was held. Later calls,
 * once focus is gone, wait a frame and then re-check before requesting focus, so a page that never
 * held focus is never grabbed.
 */
package org.lanladex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

// Once the page has held focus and then lost it, waits a frame and pulls focus
// back into the page unless the sidebar has it or the window is not focused.
suspend fun restorePageFocus(
  sidebarFocused: State<Boolean>,
  window: androidx.compose.ui.platform.WindowInfo,
  explicitEntry: Boolean,
  focus: FocusRequester,
  group: FocusRequester,
  hasFocus: MutableState<Boolean>,
  hadFocus: MutableState<Boolean>,
) {
  if (hasFocus.value) {
    // Remember that the page held focus.
    hadFocus.value = true
    // Returns before any frame wait, so focused calls cost nothing.
    return
  }

  if (!hadFocus.value) return
  // One frame lets a pending focus move settle, so the checks below see where focus actually
  // landed.
  withFrameNanos {}
  // On explicit entry try the given target first; otherwise fall back to the page's focus group.
  if (
    !hasFocus.value &&
    !sidebarFocused.value &&
    window.isWindowFocused &&
    !(explicitEntry && focus.requestFocus())
  ) {
    // Reached when explicit entry is off or the specific target refused focus.
    group.requestFocus()
  }
}
