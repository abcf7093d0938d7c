/*
 * Reconnects the socket only when logged in and one already exists.
 */
package org.lanladex.app

fun reconnectIfLoggedIn(model: LanladexModel) {
    if (model.loggedIn && model.socket != null) model.reconnectSocket()
}
