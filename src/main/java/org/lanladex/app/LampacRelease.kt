/*
 * Resolves a media item's release through lampacVersion.
 */
package org.lanladex.app

private suspend fun LanladexModel.lampacRelease(media: Media): Release = lampacVersion(media)
