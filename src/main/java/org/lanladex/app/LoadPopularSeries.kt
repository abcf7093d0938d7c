/*
 * Parses a response array into media, keeping only tv items, the first for each id.
 */
package org.lanladex.app

fun loadPopularSeries(response: Any?) = array(response).map(Media::parse).filter { it.kind == "tv" }.distinctBy { it.id }
