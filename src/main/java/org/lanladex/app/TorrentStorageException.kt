/*
 * A failure caused by the torrent cache's storage. onlyThisVariant tells that another variant may
 * still fit, so only this one is dropped from the automatic choice.
 */
package org.lanladex.app

import java.io.IOException

class TorrentStorageException(message: String, val onlyThisVariant: Boolean = false) : IOException(message)
