/*
 * Returns the native bridge result as a JSONObject, or null if invoking or casting fails.
 */
package org.lanladex.app

import org.json.JSONObject

internal fun fetchTorrentStats(): JSONObject? =
    runCatching { NativeBridge.invoke(7) as JSONObject }.getOrNull()
