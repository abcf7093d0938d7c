/*
 * Moves focus to the restore requester after one frame, and only then reports the restored focus
 * to the model.
 */
package org.lanladex.app

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

internal suspend fun restoreCollectionFocus(restore: FocusRequester, model: LanladexModel) {
    // Wait one frame so the restored item is laid out before focusing it.
    withFrameNanos {}
    restore.requestFocus()
    model.didRestoreCollectionFocus()
}
