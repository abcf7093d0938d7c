/*
 * Stores a copy of the snapshot carrying the sync's revision; all other fields are unchanged.
 */
package org.lanladex.app

internal fun LanladexModel.storeUpdated(
    key: String,
    snapshot: History,
    sync: PlaybackSync,
) {
    history.put(
        key,
        snapshot.copy(
            revision =
                sync.revision,
        ),
    )
}
