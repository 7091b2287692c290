/*
 * Wraps content in a theme whose eleven palette colors each animate over 350 ms toward the passed
 * scheme. The animated palette is exposed through LocalPsxColors and mapped onto a Material 3 dark
 * scheme, so Material components and custom readers see the same in-between colors.
 */
package com.valnelix.app.ui.theme

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Readers outside any PsxTheme get ClassicGrey.
 */
val LocalPsxColors = staticCompositionLocalOf { ClassicGrey }

/**
 * Each call keeps its own animation state, tied to its position in composition. The calls in
 * PsxTheme must therefore stay unconditional and in a fixed order.
 */
@Composable
private fun animated(target: Color, label: String): Color =
    animateColorAsState(target, tween(350), label = label).value

@Composable
fun PsxTheme(colors: PsxColorScheme, content: @Composable () -> Unit) {
    // Rebuilt on every recomposition while animations run, so consumers receive the current
    // intermediate values.
    val c = PsxColorScheme(
        bg = animated(colors.bg, "bg"),
        surface = animated(colors.surface, "surface"),
        surfaceDark = animated(colors.surfaceDark, "surfaceDark"),
        borderLight = animated(colors.borderLight, "borderLight"),
        borderDark = animated(colors.borderDark, "borderDark"),
        accent = animated(colors.accent, "accent"),
        accent2 = animated(colors.accent2, "accent2"),
        text = animated(colors.text, "text"),
        textInvert = animated(colors.textInvert, "textInvert"),
        screen = animated(colors.screen, "screen"),
        screenText = animated(colors.screenText, "screenText")
    )
    // Error roles reuse accent2 and text, and outline uses borderDark.
    val material = darkColorScheme(
        primary = c.accent,
        onPrimary = c.textInvert,
        secondary = c.accent2,
        onSecondary = c.text,
        background = c.bg,
        onBackground = c.text,
        surface = c.surface,
        onSurface = c.text,
        surfaceVariant = c.surfaceDark,
        onSurfaceVariant = c.text,
        error = c.accent2,
        onError = c.text,
        outline = c.borderDark
    )
    CompositionLocalProvider(LocalPsxColors provides c) {
        MaterialTheme(colorScheme = material, typography = psxTypography, content = content)
    }
}
