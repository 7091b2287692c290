package com.valnelix.app.data

import kotlinx.serialization.Serializable

/**
 * A single control placed on the deck grid.
 *
 * type: one of TYPE_BUTTON or TYPE_SLIDER.
 */
@Serializable
data class DeckControl(
    val id: String,
    val type: String = TYPE_BUTTON,
    val label: String,
    val action: String,
    val value: Int = 0,
    val row: Int = 0,
    val col: Int = 0,
    val rowSpan: Int = 1,
    val colSpan: Int = 1,
    val colorHex: String? = null
) {
    /**
     * Matches case-insensitively, so "slider" also counts; every other type, including unknown
     * strings, is treated as not a slider.
     */
    val isSlider: Boolean get() = type.equals(TYPE_SLIDER, ignoreCase = true)

    companion object {
        const val TYPE_BUTTON = "BUTTON"
        const val TYPE_SLIDER = "SLIDER"
    }
}
