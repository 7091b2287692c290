package com.valnelix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private const val NEW_CONTROL = "__new__"

/** Device-aware spacing: values shrink on short or narrow screens. */
private val isCompactHeight: Boolean
    /**
     * Read on each access inside composition, so a configuration change such as rotation updates
     * the value.
     */
    @Composable get() = LocalConfiguration.current.screenHeightDp < 600
private val isCompactWidth: Boolean
    @Composable get() = LocalConfiguration.current.screenWidthDp < 360
private val screenPadding: Dp
    /**
     * A 359dp-wide screen gets 8dp padding.
     */
    @Composable get() = if (isCompactWidth) 8.dp else 14.dp
private val sectionSpacing: Dp
    @Composable get() = if (isCompactHeight) 6.dp else 10.dp
