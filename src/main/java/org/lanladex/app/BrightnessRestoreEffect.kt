/*
 * When the Compose effect is disposed, this shows the system bars again and, if an original
 * brightness was captured, writes it back to the window.
 */
package org.lanladex.app

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

private class BrightnessRestoreEffect(
    private val insets: WindowInsetsControllerCompat?,
    private val activity: Activity?,
    private val originalBrightness: Float?,
) : DisposableEffectResult {
    override fun dispose() {
        insets?.show(WindowInsetsCompat.Type.systemBars())
        if (activity != null && originalBrightness != null) {
            activity.window.attributes = activity.window.attributes.apply {
                screenBrightness = originalBrightness
            }
        }
    }
}
