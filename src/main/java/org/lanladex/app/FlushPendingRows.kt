/*
 * Returns model.history.list for the profile; nothing is filtered or written.
 */
package org.lanladex.app

import android.app.Application

internal fun LanladexModel.pendingRows(app: Application, profileId: String): List<History> =
    history.list(profileId)
