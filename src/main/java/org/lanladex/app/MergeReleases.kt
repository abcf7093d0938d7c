/*
 * Appends lookup versions passing movieRelease to releases, keeping the first release seen per id.
 */
package org.lanladex.app

import kotlin.jvm.internal.Ref

internal suspend fun LanladexModel.mergeReleases(
    media: Ref.ObjectRef<Media>,
    lampacVersions: List<Release>,
) {
    releases = (releases + lampacVersions.filter { movieRelease(media.element, it) }).distinctBy { release -> release.id }
}
