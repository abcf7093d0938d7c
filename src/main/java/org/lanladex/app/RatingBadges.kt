/*
 * Ratings of a title as small badges, one per RatingSource that has a value, in RatingSource order
 * and coloured by the source. rememberLiveRatings starts from the model's fresh cached ratings and,
 * when asked to resolve, loads them through model.liveRatings keyed by the title's identity.
 */
package org.lanladex.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

@Composable
internal fun rememberLiveRatings(model: LanladexModel, media: Media, autoResolve: Boolean): Map<String, Double?> {
    val key = media.identity
    var ratings by remember(key) { mutableStateOf(model.cachedRatings(key).orEmpty()) }
    if (autoResolve) LaunchedEffect(key) { ratings = model.liveRatings(key) }
    return ratings
}

@Composable
internal fun RatingBadges(ratings: Map<String, Double?>) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        RatingSource.entries.forEach { source ->
            val value = ratings[source.key] ?: return@forEach
            Row(
                Modifier.background(source.fill, RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 3.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(painterResource(source.icon), source.label, Modifier.size(14.dp))
                // One decimal with a dot on every locale: 7.25 reads "7.3".
                Text(String.format(Locale.ROOT, "%.1f", value), color = source.ink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
