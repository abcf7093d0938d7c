/*
 * Pairs a media3 Tracks.Group and an index with the AudioChoice that describes them.
 */
package org.lanladex.app

import androidx.media3.common.Tracks

data class AudioOption(val group: Tracks.Group, val index: Int, val choice: AudioChoice)
