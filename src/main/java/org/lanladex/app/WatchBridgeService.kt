/*
 * Defines the watch bridge's port and notification constants, and builds JSON error replies that
 * hold one code.
 */
package org.lanladex.app

import org.json.JSONObject

private const val WATCH_PORT = 47681
private const val WATCH_CHANNEL = "lanladex-watch"
private const val WATCH_NOTIFICATION = 47081

internal fun watchError(code: String) = JSONObject().put("error", code)
