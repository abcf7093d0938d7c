/*
 * Waits one frame so the card can be laid out, then tries to focus it and notifies the model only
 * when that works.
 */
package org.lanladex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

// After a frame, tries to focus the card and tells the model when that succeeded.
suspend fun restoreCardFocus(
  cardFocus: FocusRequester,
  model: LanladexModel,
  enteredCards: MutableState<Boolean>,
) {
  withFrameNanos {}
  // Holds the request's result, so it is false when the card could not take focus.
  enteredCards.value = cardFocus.requestFocus()
  if (enteredCards.value) model.didRestoreMediaCardFocus()
}
