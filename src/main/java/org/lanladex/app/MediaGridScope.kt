/*
 * Wraps a LazyGridScope so screens can add full-width rows, poster cards and playlist entries.
 * Each helper fixes the span, the keys and the content type that lazy grid item reuse relies on.
 * Only playlist entries can animate when they move.
 */
package org.lanladex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.json.JSONObject

internal class MediaGridScope(private val list: LazyGridScope) {
    fun item(key: String, content: @Composable () -> Unit) {
        // The content type is the part of the key before the first colon, so "header:films" gives
        // "header". A key without a colon is used whole.
        list.item(key, span = { GridItemSpan(maxLineSpan) }, contentType = key.substringBefore(':'), content = { content() })
    }

    /**
     * Each card takes a single cell and shares the "poster" content type. Keys come from cardKey
     * and must be unique within the grid.
     */
    fun <T> cards(
        cards: List<T>,
        cardKey: (T) -> String,
        content: @Composable (T, Modifier) -> Unit
    ) = list.items(cards.size, key = { index -> cardKey(cards[index]) }, contentType = { "poster" }) { index ->
        content(cards[index], Modifier.fillMaxWidth())
    }

    /**
     * Each entry needs a unique string "id", because getString throws when it is missing and the
     * lazy grid rejects duplicate keys.
     */
    fun playlistCards(
        entries: List<JSONObject>,
        dragged: String?,
        animatePlacement: Boolean,
        content: @Composable (JSONObject, Modifier) -> Unit
    ) = list.items(
        entries.size,
        key = { index -> entries[index].getString("id") },
        contentType = { null }
    ) { index ->
        val item = entries[index]
        val base = Modifier.fillMaxWidth()
        // Only placement is animated; the dragged entry is left unanimated.
        val modifier = if (animatePlacement && item.getString("id") != dragged) {
            base.animateItem(fadeInSpec = null, fadeOutSpec = null)
        } else {
            base
        }
        content(item, modifier)
    }
}
