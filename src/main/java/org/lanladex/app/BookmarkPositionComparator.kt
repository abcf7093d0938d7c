/*
 * Orders bookmark JSON objects by their position looked up through bookmarkKey. Keys absent from
 * positions get Int.MAX_VALUE, so they sort last and tie.
 */
package org.lanladex.app

import org.json.JSONObject

internal class BookmarkPositionComparator(
    private val positions: Map<String, Int>,
    private val model: LanladexModel
) : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int =
        compareValues(
            positions[model.bookmarkKey(a)] ?: Int.MAX_VALUE,
            positions[model.bookmarkKey(b)] ?: Int.MAX_VALUE
        )
}
