/*
 * Watch settings composable taking the model and a close callback; emits no UI.
 */
package org.lanladex.app

import androidx.compose.runtime.Composable

@Composable
fun WatchSettings(model: LanladexModel, close: () -> Unit) {
}
