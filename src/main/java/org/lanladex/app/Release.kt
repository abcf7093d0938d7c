/*
 * Describes one playable release and derives how it is streamed. A lift source or lampac value
 * makes it hls. Otherwise an asset id makes it asset, and anything else is torrent. sourceKey
 * takes the first identity present in the order lift, lampac, asset, torrent.
 */
package org.lanladex.app

data class Release(
  val id: String,
  val title: String,
  val source: String,
  val providers: Set<String>,
  val seeds: Int? = null,
  val bytes: Long? = null,
  val privateSource: Boolean = false,
  val mappedHash: String? = null,
  val mappedIndex: Int? = null,
  val serverMetadata: Boolean = false,
  val metadataProvider: String? = null,
  val locatorProvider: String? = providers.singleOrNull(),
  val assetId: String? = null,
  val editionId: String? = null,
  val editionLabel: String? = null,
  val startMs: Long = 0L,
  val endMs: Long? = null,
  val durationMs: Long? = null,
  val height: Int? = null,
  val audioLanguages: Set<String> = emptySet(),
  val lift: LiftSource? = null,
  val peers: Int? = null,
  val lampac: String? = null,
) {
  val isTorrent: Boolean
    get() = assetId == null && lift == null && lampac == null

  /** The source identity that stays the same whichever release id offers it; see sourceKey. */
  val stableKey: String?
    get() = sourceKey()

  val transport: String
    get() = if (lift == null && lampac == null) {
      if (assetId != null) "asset" else "torrent"
    } else {
      "hls"
    }

  /**
   * Identity of the underlying source: lift, lampac or asset when present,
   * otherwise the torrent hash and file index (never for private sources).
   */
  fun sourceKey(hash: String? = mappedHash, file: Int? = mappedIndex): String? {
    lift?.let { return "lift:${it.id}" }
    lampac?.let { return "lampac:$it" }
    assetId?.let { return "asset:$it" }
    // Torrent keys need both a hash and a file index, and the hash is lowercased, so hash ABC with
    // file 2 gives torrent:abc:2.
    if (!privateSource && hash != null && file != null) {
      return "torrent:${hash.lowercase()}:$file"
    }
    return null
  }
}
