package com.valnelix.app.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.valnelix.app.ui.theme.PsxColorScheme

/**
 * Draws a square stroke border behind the content. Raised uses the light
 * border colour, inset uses the dark one.
 */
fun Modifier.psxBorder(
    colors: PsxColorScheme,
    raised: Boolean,
    width: Dp = 1.dp
): Modifier = drawBehind {
    val w = width.toPx()
    val borderColor = if (raised) colors.borderLight else colors.borderDark

    // Inset by half the stroke so the line stays inside the bounds
    drawRect(
        color = borderColor,
        topLeft = Offset(w / 2, w / 2),
        size = Size((size.width - w).coerceAtLeast(0f), (size.height - w).coerceAtLeast(0f)),
        style = Stroke(w)
    )
}

/** Draws a translucent black rect shifted down behind the content as a drop shadow. */
fun Modifier.psxShadow(offset: Dp = 2.dp): Modifier = drawBehind {
    val o = offset.toPx()
    // A zero or negative offset draws no shadow.
    if (o > 0) {
        // Shifted by half the offset, so 2.dp at density 2 gives o = 4px and the rect drops 2px,
        // overhanging the bottom edge by that much.
        drawRect(
            color = Color.Black.copy(alpha = 0.18f),
            topLeft = Offset(0f, o / 2),
            size = size
        )
    }
}
