/*
 * Fixed set of rating sources, each pairing a lookup key and display label with a drawable icon
 * and two colours, fill and ink.
 */
package org.lanladex.app

import androidx.compose.ui.graphics.Color

/** External rating sources with their icon and colour coding. */
internal enum class RatingSource(
  val key: String,
  val label: String,
  val icon: Int,
  val fill: Color,
  val ink: Color,
) {
  TMDB("tmdb", "TMDB", R.drawable.ic_rating_tmdb, Color(0xFF1D3741), Color(0xFFB6E7F4)),
  KP("kp", "Кинопоиск", R.drawable.ic_rating_kp, Color(0xFF4B2C20), Color(0xFFFFBB91)),
  IMDB("imdb", "IMDb", R.drawable.ic_rating_imdb, Color(0xFF453818), Color(0xFFFFDE75)),
}
