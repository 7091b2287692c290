package com.valnelix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valnelix.app.ui.theme.LocalPsxColors
import com.valnelix.app.ui.theme.pixelBodyFamily
import com.valnelix.app.ui.theme.pixelHeadingFamily

/**
 * Vertical slider. Label stacked above a small dark value chip ("70%"),
 * which sits above the track.
 *
 * Renders as a manual [Column]+[Box] composition and owns its gestures via
 * Compose Foundation `pointerInput` + `detectDragGestures` +
 * `detectTapGestures`. Drag and tap both forward the new value via
 * [onValueChange].
 */
@Composable
fun PsxSlider(
    value: Int,
    onValueChange: (Int) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colorHex: String? = null,
    /** Currently has no effect on rendering. */
    accent: Boolean = false,
) {
    val colors = LocalPsxColors.current
    // The parse only reruns when colorHex changes. parseColor throws on a malformed string;
    // runCatching turns that into null, which falls back to the accent.
    val sliderColor = remember(colorHex) {
        colorHex?.takeIf { it.isNotBlank() }?.let {
            runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull()
        }
    }
    // Fill colour: per-slider colorHex when set and parseable; otherwise the
    // app accent.
    val fillColor = sliderColor ?: colors.accent
    // An out-of-range value is clamped for display and the spoken description only. The caller's
    // value is left as passed.
    val clamped = value.coerceIn(0, 100)
    // The gesture blocks outlive recompositions, so they call the latest callback through this.
    val currentOnValueChange by rememberUpdatedState(onValueChange)

    // Handle height, shared by the gesture math and the drawn handle.
    val thumbHeightDp = 22.dp

    Box(
        modifier = modifier
            .semantics(mergeDescendants = false) {
                // Screen readers hear the clamped percent, matching the chip.
                contentDescription = "$label slider, $clamped percent"
            }
            .psxShadow(4.dp)
            .background(colors.surface)
            .psxBorder(colors, true)
            .padding(6.dp),
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            // Small gap between label, value chip and track.
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = label.uppercase(),
                maxLines = 1,
                style = TextStyle(
                    color = colors.text,
                    fontSize = 8.sp,
                    fontFamily = pixelHeadingFamily,
                    textAlign = TextAlign.Center,
                ),
            )
            // Value chip — dark inverted "70%" badge.
            // Number reads larger than the tiny uppercase label so it's obviously
            // the readout, not just a label.
            Box(
                modifier = Modifier
                    .background(colors.screen)
                    .psxBorder(colors, false)
                    .padding(horizontal = 4.dp, vertical = 2.dp),
            ) {
                Text(
                    text = "$clamped%",
                    style = TextStyle(
                        color = colors.screenText,
                        fontSize = 13.sp,
                        fontFamily = pixelBodyFamily,
                    ),
                )
            }
            // The track takes whatever space the label + chip leave and
            // the handle's offset maps directly onto it. No unbounded
            // offsets that could push the handle off-screen.
            BoxWithConstraints(
                Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                // The drawn handle offset uses the same (height - handle) span as
                // updateFromOffset, so the handle sits where a touch maps. Value 100 puts it at
                // offset 0 (the top), and value 0 puts it at totalHeight - thumb.
                val totalHeight = maxHeight
                val trackHeightPx = with(LocalDensity.current) { totalHeight.toPx() }
                val handleHeightPx = with(LocalDensity.current) { thumbHeightDp.toPx() }

                fun updateFromOffset(y: Float) {
                    // Handle spans handleHeight; the track is
                    // the remaining (totalHeight - handleHeight)
                    // worth of vertical room. We measure
                    // FROM the handle's centre, so the user
                    // doesn't have to grab the actual handle
                    // for tap → jump to value to work.
                    val usable = (trackHeightPx - handleHeightPx).coerceAtLeast(1f)
                    // Worked example: a 200px track with a 44px handle gives 156px of room. A tap
                    // at y=100 gives top=78 and frac=0.5, so the value is 50. Taps above y=22 pin
                    // to 100, and taps below y=178 pin to 0.
                    val top = (y - handleHeightPx / 2f).coerceIn(0f, usable)
                    val frac = 1f - (top / usable)
                    // toInt truncates rather than rounds, so frac 0.996 gives 99. Only top=0
                    // yields exactly 100.
                    val pct = (frac * 100).toInt().coerceIn(0, 100)
                    currentOnValueChange(pct)
                }

                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(enabled, trackHeightPx) {
                            // When disabled, no gestures are detected, but the slider still draws
                            // and shows its value.
                            if (!enabled) return@pointerInput
                            // The value jumps to the press point on drag start, rather than moving
                            // by the drag delta from the current value.
                            detectDragGestures(
                                onDragStart = { offset -> updateFromOffset(offset.y) },
                                onDrag = { change, _ ->
                                    change.consume()
                                    updateFromOffset(change.position.y)
                                },
                            )
                        }
                        .pointerInput(enabled, trackHeightPx) {
                            // The tap path only fires for presses that the drag detector did not
                            // claim as a drag.
                            if (!enabled) return@pointerInput
                            detectTapGestures(
                                onTap = { offset -> updateFromOffset(offset.y) },
                            )
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // Slot
                    Box(
                        modifier = Modifier
                            .width(16.dp)
                            .fillMaxHeight()
                            .background(colors.screen)
                            .psxBorder(colors, false),
                    ) {
                        // Fill (bottom up), translucent colour.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .fillMaxHeight(clamped / 100f)
                                .align(Alignment.BottomCenter)
                                .background(fillColor.copy(alpha = 0.65f)),
                        )
                    }
                    // Handle — subtle drop shadow lifts it off the track,
                    // horizontal grip lines help it read as draggable.
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .offset(y = ((totalHeight - thumbHeightDp) * (1f - (clamped / 100f))).coerceAtLeast(0.dp))
                            .width(36.dp)
                            .height(thumbHeightDp)
                            .psxShadow(2.dp)
                            .background(colors.surface)
                            .psxBorder(colors, true),
                        contentAlignment = Alignment.Center,
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Three grip bars, 2dp wide with 2dp gaps.
                            repeat(3) {
                                Box(
                                    modifier = Modifier
                                        .width(2.dp)
                                        .height(10.dp)
                                        .background(colors.borderDark),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
