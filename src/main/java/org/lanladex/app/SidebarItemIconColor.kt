/*
 * Produces a sidebar icon color that blends from a resting color toward a focused color, driven by
 * a 0..1 light value.
 */
package org.lanladex.app

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorProducer
import androidx.compose.ui.graphics.lerp

internal class SidebarItemIconColor(
  private val restingContent: Color,
  private val focusedIcon: Color,
  private val light: State<Float>,
) : ColorProducer {
  /**
   * The state is read each time the color is produced, not at construction. A light of 0 gives
   * restingContent, 1 gives focusedIcon, and 0.5 gives their midpoint.
   */
  override fun invoke(): Color = lerp(restingContent, focusedIcon, light.value)
}
