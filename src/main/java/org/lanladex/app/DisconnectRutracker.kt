/*
 * Signs out of rutracker through model.rutracker.
 */
package org.lanladex.app

internal fun LanladexModel.clearRutrackerSession() {
    rutracker.signOut()
}
