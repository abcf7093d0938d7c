/*
 * Picks a disk mode from free bytes; shl 20 turns MiB into bytes, so a reserve of 100 needs 252
 * MiB for NORMAL.
 */
package org.lanladex.app

enum class TorrentDiskMode {
    NORMAL, COMPACT, INSUFFICIENT;

    companion object {
        // NORMAL needs the reserve plus 152 MiB free, COMPACT at least 68 MiB.
        fun forSpace(freeBytes: Long, reserveMiB: Long): TorrentDiskMode {
            if (freeBytes >= (reserveMiB + 152L) shl 20) return NORMAL
            if (freeBytes >= (68L shl 20)) return COMPACT
            return INSUFFICIENT
        }
    }
}
