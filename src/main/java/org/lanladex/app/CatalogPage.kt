package org.lanladex.app

/** One catalog page: the items plus the offset of the next one, if any. */
data class CatalogPage(val items: List<Media>, val nextOffset: Int?)
