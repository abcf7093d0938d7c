/*
 * Returns model.history.list for the profile; nothing is filtered or written.
 */
package org.lanladex.app

private fun flushPendingRows(model: LanladexModel, profileId: String): List<History> =
    model.history.list(profileId)
