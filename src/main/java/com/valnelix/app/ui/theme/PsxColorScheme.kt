/*
 * Defines an eleven-color palette type, three fixed palettes and two helpers that push a color
 * toward white or black. customFrom uses those helpers to expand a single accent into a complete
 * palette.
 */
package com.valnelix.app.ui.theme

import androidx.compose.ui.graphics.Color

data class PsxColorScheme(
    val bg: Color,
    val surface: Color,
    val surfaceDark: Color,
    val borderLight: Color,
    val borderDark: Color,
    val accent: Color,
    val accent2: Color,
    val text: Color,
    val textInvert: Color,
    val screen: Color,
    val screenText: Color
)

val ClassicGrey = PsxColorScheme(
    bg = Color(0xFF0F172A),
    surface = Color(0xFF1E293B),
    surfaceDark = Color(0xFF0F172A),
    borderLight = Color(0xFF334155),
    borderDark = Color(0xFF1E293B),
    accent = Color(0xFF2563EB),
    accent2 = Color(0xFF38BDF8),
    text = Color(0xFFF1F5F9),
    textInvert = Color(0xFFFFFFFF),
    screen = Color(0xFF090D16),
    screenText = Color(0xFF38BDF8)
)

val MatrixGreen = PsxColorScheme(
    bg = Color(0xFF051811),
    surface = Color(0xFF0C2E22),
    surfaceDark = Color(0xFF051811),
    borderLight = Color(0xFF1B4D3E),
    borderDark = Color(0xFF0C2E22),
    accent = Color(0xFF10B981),
    accent2 = Color(0xFF34D399),
    text = Color(0xFFECFDF5),
    textInvert = Color(0xFFFFFFFF),
    screen = Color(0xFF02100A),
    screenText = Color(0xFF34D399)
)

val ResidentRed = PsxColorScheme(
    bg = Color(0xFF180808),
    surface = Color(0xFF2E1212),
    surfaceDark = Color(0xFF180808),
    borderLight = Color(0xFF4E2020),
    borderDark = Color(0xFF2E1212),
    accent = Color(0xFFE11D48),
    accent2 = Color(0xFFFB7185),
    text = Color(0xFFFFF1F2),
    textInvert = Color(0xFFFFFFFF),
    screen = Color(0xFF100303),
    screenText = Color(0xFFFB7185)
)

/**
 * Moves each RGB channel the given fraction of its distance to 1 and keeps alpha. For example, red
 * 0.4 with fraction 0.5 becomes 0.4 + 0.6 × 0.5 = 0.7. Fraction 0 returns the same channels, and
 * fraction 1 gives white.
 */
fun Color.lighten(fraction: Float): Color = Color(
    red + (1f - red) * fraction,
    green + (1f - green) * fraction,
    blue + (1f - blue) * fraction,
    alpha
)

/**
 * Scales each RGB channel by (1 − fraction) and keeps alpha. For example, 0.8 with fraction 0.25
 * becomes 0.6. Fraction 1 gives black.
 */
fun Color.darken(fraction: Float): Color = Color(
    red * (1f - fraction),
    green * (1f - fraction),
    blue * (1f - fraction),
    alpha
)

/** Derive a full palette from a single accent color. */
fun customFrom(accent: Color): PsxColorScheme {
    // Surface is kept in a local because surfaceDark is derived from it. Surface keeps 0.45 of
    // each accent channel, and surfaceDark keeps 0.7 of that, or 0.315 of the accent.
    val surface = accent.darken(0.55f)
    return PsxColorScheme(
        bg = accent.darken(0.85f),
        surface = surface,
        surfaceDark = surface.darken(0.3f),
        borderLight = accent.lighten(0.55f),
        borderDark = accent.darken(0.8f),
        accent = accent,
        accent2 = Color(0xFFD8B830),
        text = accent.lighten(0.75f),
        textInvert = accent.darken(0.85f),
        screen = accent.darken(0.92f),
        screenText = accent.lighten(0.35f)
    )
}
