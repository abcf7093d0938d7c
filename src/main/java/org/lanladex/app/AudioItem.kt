/*
 * Draws one audio-option row. Its label comes from the option's choice, given the channel count of
 * its track. The row is marked when that track is selected in its group, and clicks run a
 * PanelAudioAction.
 */
package org.lanladex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class AudioItem(
    private val items: List<AudioOption>,
    private val model: LanladexModel,
    private val close: () -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val option =
            items[index]
        // The channel count is read from the track at option.index within option.group, so that
        // index must exist in the group.
        val name =
            option.choice.displayName(
                option.group.getTrackFormat(
                    option.index
                ).channelCount
            )
        val selected =
            option.group.isTrackSelected(
                option.index
            )
        Action(
            label = name,
            selected = selected,
            onClick =
                remember(model, option, close) {
                    PanelAudioAction(
                        model = model,
                        option = option,
                        close = close
                    )
                }
        )
    }
}
