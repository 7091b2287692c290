package com.valnelix.app.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valnelix.app.ui.theme.LocalPsxColors
import com.valnelix.app.ui.theme.pixelHeadingFamily

/**
 * Pixel-style button — chunky PSX-era clickable. Animates a hard
 * shadow + tiny scale on press.
 *
 * Z-axis animation: on press the shadow shrinks from 2→1dp and the
 * button scales down slightly to give a tactile "press down" feel.
 */
@Composable
fun PsxButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    accent: Boolean = false,
    fontSize: TextUnit = 11.sp,
    contentDescription: String? = null,
) {
    val colors = LocalPsxColors.current
    // Remembered so the same source survives recomposition. Passing it to clickable is what lets
    // pressed track real touches.
    val interaction = remember { MutableInteractionSource() }
    // One pressed flag drives the scale, the shadow and the border's raised look, so all three
    // switch together.
    val pressed by interaction.collectIsPressedAsState()

    // Both animations use the same 80ms linear tween so shrink and shadow drop stay in step. 0.97
    // is a 3% shrink.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.97f else 1f,
        animationSpec = tween(80, easing = LinearEasing),
        label = "psxButtonScale",
    )
    // Hard shadow offset that drops while the button is pressed.
    val shadowOffset by animateDpAsState(
        targetValue = if (pressed) 1.dp else 2.dp,
        animationSpec = tween(80, easing = LinearEasing),
        label = "psxButtonShadow",
    )

    // Accent buttons use the accent fill, others the surface fill.
    val face = if (accent) colors.accent else colors.surface
    // textInvert keeps the label readable on the accent fill.
    val labelColor = if (accent) colors.textInvert else colors.text

    // Compose's clickable doesn't auto-derive
    // contentDescription from a child Text — without this, TalkBack
    // announces just "button" with no label. Force the description to
    // mirror the visible text (or an explicit override) so the spoken
    // form matches what sighted users read.
    val a11yDescription = contentDescription ?: text

    // At low screen heights, 12dp vertical padding stacked on top of
    // the label's line height can clip the text. Drop to 6dp below
    // 600dp; full 12dp otherwise.
    val verticalPad = if (LocalConfiguration.current.screenHeightDp < 600) 6.dp else 12.dp

    // Order matters: the caller's modifier is outermost, and scale wraps shadow, fill and border
    // so they shrink together. Padding comes last, so it only insets the label and the whole
    // padded box stays clickable.
    Box(
        modifier = modifier
            .semantics { this.contentDescription = a11yDescription }
            .scale(scale)
            .psxShadow(shadowOffset)
            .background(face)
            .psxBorder(colors, raised = !pressed)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
            .padding(horizontal = 10.dp, vertical = verticalPad),
        contentAlignment = Alignment.Center,
    ) {
        // The spoken description keeps the caller's casing; only the visible label is upper-cased.
        // When disabled, the label drops to 40% alpha and clickable ignores taps.
        Text(
            // PSX-style chrome label — upper-cased here so every button
            // reads with the same weight, set in the pixel heading family.
            text = text.uppercase(),
            style = TextStyle(
                color = if (enabled) labelColor else labelColor.copy(alpha = 0.4f),
                fontSize = fontSize,
                fontFamily = pixelHeadingFamily,
                textAlign = TextAlign.Center,
            ),
        )
    }
}
