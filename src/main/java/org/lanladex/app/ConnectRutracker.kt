/*
 * Signs in to rutracker with the given name and password via model.rutracker.
 */
package org.lanladex.app

internal fun LanladexModel.connectRutrackerAccount(name: String, password: String) {
    rutracker.signIn(name, password)
}
