/*
 * Loads catalog results for the search text into the model.
 */
package org.lanladex.app

import java.io.IOException
import kotlin.jvm.internal.Ref

internal suspend fun LanladexModel.metadataLookup(
    text: String,
    catalogUnavailable: Ref.BooleanRef,
) {
    // On IOException the catalog is emptied and the shared flag is set so the caller can see it.
    try { catalog = catalogSearch(text) } catch (_: IOException) { catalog = emptyList(); catalogUnavailable.element = true }
}
