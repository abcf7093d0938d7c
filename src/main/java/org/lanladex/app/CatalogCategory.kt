/*
 * Builds catalog categories from JSON rows holding id, label and group strings.
 */
package org.lanladex.app

import org.json.JSONObject

/** One catalog category: its id, the shown label, and its [group]. */
data class CatalogCategory(val id: String, val label: String, val group: String) {
    companion object {
        /**
         * getString throws JSONException when any of the three keys is missing.
         */
        fun parse(row: JSONObject): CatalogCategory =
            CatalogCategory(row.getString("id"), row.getString("label"), row.getString("group"))
    }
}
