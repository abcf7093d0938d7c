/*
 * Publishes search releases, dropping private-source ones whenever canSearchRutracker returns
 * false.
 */
package org.lanladex.app

internal fun LanladexModel.publishSearchReleases(releases: List<Release>, remaining: Int) {
    searchReleases = releases.filter { !it.privateSource || canSearchRutracker() }
}
