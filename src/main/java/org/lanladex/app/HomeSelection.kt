/*
 * Pairs an optional featured media item with a list of tile items.
 */
package org.lanladex.app

data class HomeSelection(val featured: Media?, val tiles: List<Media>)
