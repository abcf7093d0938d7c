/*
 * Moves focus to whichever component the given focus requester is attached to.
 */
package org.lanladex.app

import androidx.compose.ui.focus.FocusRequester

private suspend fun pairTvFocusRequest(focus: FocusRequester) {
    focus.requestFocus()
}
