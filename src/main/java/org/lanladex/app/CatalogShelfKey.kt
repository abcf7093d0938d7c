package org.lanladex.app

/** Identifies one catalog shelf by its filters. */
data class CatalogShelfKey(
    val kind: String?,
    val category: String?,
    val genre: String?,
    val newest: Boolean,
)
