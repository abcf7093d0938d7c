/*
 * Signs in to rutracker with the given name and password via model.rutracker.
 */
package org.lanladex.app

private fun connectRutracker(model: LanladexModel, name: String, password: String) {
    model.rutracker.signIn(name, password)
}
