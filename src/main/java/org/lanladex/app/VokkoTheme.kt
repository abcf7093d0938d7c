/*
 * Builds the app's dark Material 3 look. A fixed color scheme and a corner-radius scale are handed
 * to MaterialTheme, and every screen wrapped in VokkoTheme also passes through TvScrollPolicy.
 * Brand draws the wordmark drawable at a chosen width, with its height set by BRAND_RATIO.
 */
package org.lanladex.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Width-to-height ratio applied by Brand; at the default 144 dp width the wordmark is about 53 dp
 * tall.
 */
const val BRAND_RATIO = 2.7083333f

private val lime = Color(0xFFDAFC75)
private val ink = Color(0xFF17200C)
private val canvas = Color(0xFF101210)
private val panel = Color(0xFF191D17)
private val raised = Color(0xFF232820)
private val text = Color(0xFFF5F8EE)

/** Captions and notes on the player's panels; the same tone as the scheme's onSurfaceVariant. */
internal val PlayerMuted = Color(0xFFC3CBBE)

/**
 * Several roles share one private value: lime is primary, surface tint and container text, while
 * canvas backs background, lowest container and dim surface, so editing one val recolors all of
 * them.
 */
private val colors = darkColorScheme(
    primary = lime,
    onPrimary = ink,
    primaryContainer = Color(0xFF354128),
    onPrimaryContainer = lime,
    inversePrimary = ink,
    secondary = Color(0xFFC1D5A1),
    onSecondary = ink,
    secondaryContainer = Color(0xFF37432A),
    onSecondaryContainer = lime,
    tertiary = Color(0xFF92DCB2),
    onTertiary = Color(0xFF10291A),
    tertiaryContainer = Color(0xFF20452D),
    onTertiaryContainer = Color(0xFFCDF9DA),
    background = canvas,
    onBackground = text,
    surface = panel,
    onSurface = text,
    surfaceVariant = raised,
    onSurfaceVariant = Color(0xFFC3CBBE),
    surfaceTint = lime,
    inverseSurface = text,
    inverseOnSurface = ink,
    outline = Color(0xFF78826F),
    outlineVariant = Color(0xFF394034),
    surfaceBright = Color(0xFF363D33),
    surfaceContainer = panel,
    surfaceContainerHigh = raised,
    surfaceContainerHighest = Color(0xFF30382A),
    surfaceContainerLow = Color(0xFF141713),
    surfaceContainerLowest = canvas,
    surfaceDim = canvas,
)

/**
 * Radii rise in 4 dp steps from 8 dp for extraSmall to 24 dp for extraLarge, and components pick a
 * size by role.
 */
private val shapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(24.dp),
)

@Composable
fun VokkoTheme(content: @Composable () -> Unit) {
    // TvScrollPolicy sits inside MaterialTheme, so both it and the content read these colors and
    // shapes.
    MaterialTheme(colorScheme = colors, shapes = shapes) {
        TvScrollPolicy(content)
    }
}

@Composable
fun Brand(modifier: Modifier = Modifier, width: Dp = 144.dp) {
    Image(
        painter = painterResource(R.drawable.vokko_wordmark),
        contentDescription = "Vokko",
        modifier = modifier
            .width(width)
            .aspectRatio(BRAND_RATIO),
    )
}
