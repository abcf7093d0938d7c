/*
 * Appends lookup versions passing movieRelease to releases, keeping the first release seen per id.
 */
package org.lanladex.app

internal suspend fun LanladexModel.mergeReleases(
    media: Media,
    hlsVersions: List<Release>,
) {
    releases = (releases + hlsVersions.filter { movieRelease(media, it) }).distinctBy { release -> release.id }
}
