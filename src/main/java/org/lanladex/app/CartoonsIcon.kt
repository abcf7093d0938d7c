/*
 * Defines a 24 by 24 dp outline icon, drawn from a single vector path.
 */
package org.lanladex.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * The viewport is 24 units on 24 dp, so one path unit is one dp; the path is stroked black, 2
 * units wide, with round joins.
 */
val cartoonsIcon = ImageVector.Builder(
    "Cartoons", 24.dp, 24.dp, viewportWidth = 24f, viewportHeight = 24f
).addPath(
    PathParser().parsePathString(
        "M6.09 10.98A3.87 3.87 0 1 1 9.64 7.86A6.69 6.69 0 0 1 14.36 7.86" +
                "A3.87 3.87 0 1 1 17.91 10.98A6.69 6.69 0 1 1 6.09 10.98Z"
    ).toNodes(),
    stroke = SolidColor(Color.Black),
    strokeLineWidth = 2f,
    strokeLineJoin = StrokeJoin.Round,
).build()
