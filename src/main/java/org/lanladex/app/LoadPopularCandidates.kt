/*
 * Parses every media item in a response array, keeping the first for each id.
 */
package org.lanladex.app

fun loadPopularCandidates(response: Any?): List<Media> = array(response).map(Media::parse).distinctBy { it.id }
