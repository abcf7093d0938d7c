/*
 * Signs out of rutracker through model.rutracker.
 */
package org.lanladex.app

private fun disconnectRutracker(model: LanladexModel) {
    model.rutracker.signOut()
}
