/*
 * Parses a response array into media, keeping only tv items, the first for each id.
 */
package org.lanladex.app

import org.json.JSONObject

fun loadPopularSeries(response: Any?) = array(response).map(Media::parse).filter { it.kind == "tv" }.distinctBy { it.id }

// One media item parsed with the shared media parser.
internal fun JSONObject.toMedia(): Media? = Media.parse(this)
