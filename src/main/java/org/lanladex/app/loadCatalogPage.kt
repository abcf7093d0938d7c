/*
 * Builds a catalog page from a response, parsing items in order.
 */
package org.lanladex.app

import org.json.JSONObject

/**
 * nextOffset is null whenever number() returns null.
 */
fun browseShelfPage(response: JSONObject) = CatalogPage(
    items = response.optJSONArray("items").array().map(Media::parse),
    nextOffset = response.number("next_offset")?.toInt(),
)
