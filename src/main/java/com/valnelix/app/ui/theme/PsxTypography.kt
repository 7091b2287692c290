package com.valnelix.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** No pixel font ships with the app: headings and body use the platform's monospace family. */
val pixelHeadingFamily: FontFamily = FontFamily.Monospace
val pixelBodyFamily: FontFamily = FontFamily.Monospace

/** The text styles the screens use, in the pixel families. */
val psxTypography = Typography(
    displayMedium = TextStyle(fontFamily = pixelHeadingFamily, fontWeight = FontWeight.Bold, fontSize = 26.sp, letterSpacing = 2.sp),
    titleMedium = TextStyle(fontFamily = pixelHeadingFamily, fontWeight = FontWeight.Bold, fontSize = 14.sp),
    labelLarge = TextStyle(fontFamily = pixelBodyFamily, fontSize = 14.sp),
    labelMedium = TextStyle(fontFamily = pixelBodyFamily, fontSize = 12.sp),
    labelSmall = TextStyle(fontFamily = pixelBodyFamily, fontSize = 10.sp),
    bodySmall = TextStyle(fontFamily = pixelBodyFamily, fontSize = 11.sp),
)
