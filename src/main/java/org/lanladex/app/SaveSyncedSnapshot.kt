/*
 * Stores a copy of the snapshot carrying the sync's revision; all other fields are unchanged.
 */
package org.lanladex.app

private fun saveSyncedSnapshot(
    model: LanladexModel,
    key: String,
    snapshot: History,
    sync: PlaybackSync,
) {
    model.history.put(
        key,
        snapshot.copy(
            revision =
                sync.revision,
        ),
    )
}
