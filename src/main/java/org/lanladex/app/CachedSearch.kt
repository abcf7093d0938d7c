/*
 * Holds cached search results with the time they were checked.
 */
package org.lanladex.app

internal data class CachedSearch(val items: List<Media>, val checkedAt: Long)
