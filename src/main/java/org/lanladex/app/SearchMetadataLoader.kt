/*
 * Loads catalog results for the search text into the model.
 */
package org.lanladex.app

import java.io.IOException
import kotlin.jvm.internal.Ref

private class SearchMetadataLoader(
    private val model: LanladexModel,
    private val text: String,
    private val catalogUnavailable: Ref.BooleanRef,
) {
    suspend operator fun invoke() {
    // On IOException the catalog is emptied and the shared flag is set so the caller can see it.
    try { model.setCatalog(model.catalogSearch(text)) } catch (_: IOException) { model.setCatalog(emptyList()); catalogUnavailable.element = true }
    }
}
