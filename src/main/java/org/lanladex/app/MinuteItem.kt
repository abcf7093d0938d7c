/*
 * Draws one row of a list of minute values: the row reads "<minute> мин", and a click runs a
 * PanelTimerAction built from the model, that minute and the close callback.
 */
package org.lanladex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class MinuteItem(
    private val items: List<Int>,
    private val model: LanladexModel,
    private val close: () -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val minute =
            items[index]
        Action(
            label =
                "$minute мин",
            onClick =
                remember(model, minute, close) {
                    // Remembered per model, minute and close, so one handler survives
                    // recomposition until a key changes.
                    PanelTimerAction(
                        model = model,
                        value = minute,
                        close = close
                    )
                }
        )
    }
}
