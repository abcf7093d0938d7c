/*
 * Resolves a media item's release through lampacVersion.
 */
package org.lanladex.app

internal suspend fun LanladexModel.lampacRelease(media: Media): Release? = lampacVersion(media)
