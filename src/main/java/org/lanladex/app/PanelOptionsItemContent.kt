/*
 * Renders one speed choice of a lazy list as an Action labelled "×" plus the speed, with its click
 * handler remembered per model, speed and close.
 */
package org.lanladex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class PanelOptionsItemContent(
    private val items: List<Float>,
    private val model: LanladexModel,
    private val close: () -> Unit,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val speed = items[index]
        Action("×$speed", onClick = remember(model, speed, close) { PanelSpeedAction(model, speed, close) })
    }
}
