/*
 * Fetches the selected file's JSON from the native bridge by index. For an untrimmed release it
 * also passes a duration, preferring Lampac's over the saved one.
 */
package org.lanladex.app

import org.json.JSONObject

internal fun LanladexModel.resolveOrigin(
    selection: PlaySelection,
    lampacDuration: Long?,
    resume: SavedPosition
): JSONObject {
    val origin = NativeBridge.invoke(2, number = selection.file.index.toLong()) as JSONObject
    val duration = lampacDuration ?: resume.duration
    if (duration != null && selection.release.startMs == 0L && selection.release.endMs == null) {
        NativeBridge.invoke(3, duration.toString(), 0L)
    }
    return origin
}
