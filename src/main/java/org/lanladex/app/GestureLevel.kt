package org.lanladex.app

/** Which level a gesture changes and its percent. */
internal data class GestureLevel(val brightness: Boolean, val percent: Int)
