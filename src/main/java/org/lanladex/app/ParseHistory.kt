/*
 * Turns a history JSON object into media with the shared media parser.
 */
package org.lanladex.app

import org.json.JSONObject

fun parseHistory(json: JSONObject) = Media.parse(json)
