/*
 * Parses every media item in a response array, keeping the first for each id.
 */
package org.lanladex.app

import org.json.JSONObject

fun loadPopularCandidates(response: Any?): List<Media> = array(response).map(Media::parse).distinctBy { it.id }

// The objects of the array under key (none when it is missing), as the popular readers take them.
internal fun JSONObject.arrayAt(key: String): List<JSONObject> = optJSONArray(key).array()
