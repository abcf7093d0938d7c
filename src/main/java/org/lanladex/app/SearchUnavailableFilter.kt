/*
 * Publishes search releases, dropping private-source ones whenever canSearchRutracker returns
 * false.
 */
package org.lanladex.app

private class SearchUnavailableFilter(private val model: LanladexModel) {
    operator fun invoke(releases: List<Release>) {
    model.setSearchReleases(releases.filter { !it.privateSource || model.canSearchRutracker() })
    }
}
